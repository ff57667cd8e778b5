/*
 * Serves channel logos through a three-level lookup: memory cache, then disk cache, then network
 * download, with downloaded bitmaps written back to both caches. The disk directory and the
 * settings key are scoped by a hash of the service URL, so different services keep separate
 * images. A single last-update timestamp in Settings governs disk freshness for all logos. Once it
 * is more than seven days old, the whole channel folder on disk is removed and the timestamp is
 * reset. The one-argument getChannelLogo only reads caches; the two-argument one falls back to
 * downloading.
 */
package com.quavera.deltatv.image;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.quavera.deltatv.Settings;

import java.io.File;
import java.io.IOException;

public class ImageProvider {
    /**
     * 86,400,000 ms per day times 7 is 604,800,000, which still fits in int arithmetic.
     */
    private static final long TTL_GET_CHANNEL_LOGO = 24 * 60 * 60 * 1000 * 7; // 7 days in ms

    @SuppressWarnings("NullableProblems")
    @NonNull
    private final ImageCache memoryCache;

    @SuppressWarnings("NullableProblems")
    @NonNull
    private final ImageCache diskCache;

    @SuppressWarnings("NullableProblems")
    @NonNull
    private final ImageDownloader downloader;

    @SuppressWarnings("NullableProblems")
    @NonNull
    private final String settingsPrefix;

    @SuppressWarnings("NullableProblems")
    @NonNull
    private final Settings settings;

    private final String LOG_TAG = ImageProvider.class.getSimpleName();

    public ImageProvider(@NonNull Context context,
                         @NonNull String serviceUrl,
                         @NonNull Settings settings) {
        this.downloader = new UrlConnectionImageDownloader();
        this.memoryCache = new MemoryImageCache(getMemoryCacheSize(context));
        this.diskCache = new DiskImageCache(getImagesCacheDir(context, serviceUrl));
        this.settingsPrefix = getSettingsPrefix(serviceUrl);
        this.settings = settings;
    }

    public Bitmap getChannelLogo(long id) {
        String keyUri = getUriForChannelLogo(id).toString();
        // The same key is used for every channel id, so one timestamp covers all logos.
        String settingsKey = settingsPrefix + "getChannelLogo";
        long now = System.currentTimeMillis();

        // A memory hit returns before any expiry check, so a bitmap in memory keeps being served
        // past the TTL.
        Bitmap bitmap = memoryCache.get(keyUri);
        if (bitmap != null) {
            return bitmap;
        }

        long lastUpdate = settings.getLastUpdateTime(settingsKey);

        // Zero means never set or just reset and counts as fresh; e.g. stored on day 0 and read on
        // day 8 gives expired.
        boolean isCacheDataExpired = lastUpdate > 0 && now - lastUpdate > TTL_GET_CHANNEL_LOGO;

        if (isCacheDataExpired) {
            // Removes the folder holding every channel's logo, not only this id's; the memory
            // cache is untouched, and null is returned so the caller downloads again.
            diskCache.clearKeyUri(getBaseUriForChannelLogo().toString());
            // With the timestamp at zero, later lookups skip the expiry check until a download
            // stores a new time.
            settings.setLastUpdateTime(settingsKey, 0L);
        } else {
            bitmap = diskCache.get(keyUri);
            if (bitmap != null) {
                memoryCache.set(keyUri, bitmap);
                return bitmap;
            }
        }

        return null;
    }

    public Bitmap getChannelLogo(long id, String url) throws IOException {
        if (url == null) {
            throw new IllegalArgumentException("url can not be null");
        }

        Log.d(LOG_TAG, "getChannelLogo for channel " + id + ", url: " + url);

        // Reuses the cache lookup, including the expiry purge.
        Bitmap bitmap = getChannelLogo(id);
        if (bitmap != null) {
            return bitmap;
        }

        String keyUri = getUriForChannelLogo(id).toString();
        String settingsKey = settingsPrefix + "getChannelLogo";
        long now = System.currentTimeMillis();

        // An IOException from the downloader propagates; a null result caches nothing and is
        // returned as is.
        bitmap = downloader.get(url);

        if (bitmap != null) {
            Log.d(LOG_TAG, "Using downloader for channel logo " + id);
            memoryCache.set(keyUri, bitmap);
            diskCache.set(keyUri, bitmap);
            // Every download refreshes the shared timestamp, extending the TTL for all logos
            // already on disk.
            settings.setLastUpdateTime(settingsKey, now);
        }

        return bitmap;
    }

    /**
     * E.g. id 42 gives the path channel/42/logo.png, used both as the memory key and as the
     * disk-relative path.
     */
    private Uri getUriForChannelLogo(long id) {
        return new Uri.Builder()
                .appendPath("channel")
                .appendPath(String.valueOf(id))
                .appendPath("logo.png")
                .build();
    }

    private Uri getBaseUriForChannelLogo() {
        return new Uri.Builder().appendPath("channel").build();
    }

    /**
     * Builds filesDir/<abs hash of serviceUrl>/images, or filesDir/images when serviceUrl is
     * empty.
     */
    static File getImagesCacheDir(Context context, String serviceUrl) {
        String path = context.getFilesDir().getPath();
        StringBuilder sb = new StringBuilder(path);

        if (!serviceUrl.isEmpty()) {
            sb.append(File.separatorChar);
            sb.append(Math.abs(serviceUrl.hashCode()));
        }

        sb.append(File.separatorChar);
        sb.append("images");

        return new File(sb.toString());
    }

    /**
     * Gives e.g. "sdk_images_123_" for a URL whose hash is 123 or -123.
     */
    static String getSettingsPrefix(String serviceUrl) {
        if (serviceUrl == null || serviceUrl.isEmpty()) {
            throw new IllegalArgumentException("serviceUrl can not be null or empty");
        }

        return "sdk_images_" + Math.abs(serviceUrl.hashCode()) + "_";
    }

    /**
     * E.g. a memory class of 128 MB gives 134,217,728 × 0.15 = 20,132,659 bytes after truncation.
     */
    static int getMemoryCacheSize(Context context) {
        ActivityManager am =
                getService(context, Context.ACTIVITY_SERVICE);

        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = am.getMemoryClass();

        if (largeHeap) {
            memoryClass = am.getLargeMemoryClass();
        }

        // Target ~15% of the available heap.
        return (int) (1024L * 1024L * memoryClass * 0.15);
    }

    /**
     * T is inferred from the caller's target type; a mismatched type fails with ClassCastException
     * at the assignment.
     */
    @SuppressWarnings("unchecked")
    static <T> T getService(Context context, String key) {
        return (T) context.getSystemService(key);
    }
}
