#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/{main,test}: their classes go to
# target/classes (or target/test-classes), their resources go with ours through Debian's aapt,
# which writes R for the app and each AAR package, and the resources apk that Robolectric loads.
# Usage: android-resources.sh <target dir> <project dir> <framework-res.apk>
set -euo pipefail
target=$1 project=$2 framework=$3
cd "$target"
for kind in main test; do
  out=classes; [ "$kind" = test ] && out=test-classes
  mkdir -p "$out"
  for aar in aar/"$kind"/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
    done
  done
done
res=() packages=()
for dir in aar/main/*/; do
  [ -d "${dir}res" ] && res+=(-S "${dir}res")
  if [ -s "${dir}R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$project/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$project/src/main/res" "${res[@]}" --extra-packages "$extra" \
  -J generated-sources/r -F resources.ap_
