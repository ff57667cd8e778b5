/*
 * Stores bitmaps as PNG files under a root directory, using each key as a relative path, so keys
 * containing slashes become nested subdirectories. get decodes the file at the key's path if it
 * exists. set replaces whatever file or folder already sits at that path. clearKeyUri deletes a
 * file or a whole subtree, so passing a parent-folder key drops every entry beneath it. clearing
 * the whole cache throws UnsupportedOperationException.
 */
package com.quavera.deltatv.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DiskImageCache implements ImageCache {
    private final String LOG_TAG = DiskImageCache.class.getSimpleName();

    private File directory;

    public DiskImageCache(File directory) {
        if (directory == null) {
            throw new IllegalArgumentException("directory cannot be null");
        }

        // Creates the root and any missing parents up front; a directory that already exists is
        // left as it is.
        directory.mkdirs();

        this.directory = directory;
    }

    @Override
    public Bitmap get(String keyUri) {
        // The key resolves against the root, e.g. "/channel/5/logo.png" maps to
        // root/channel/5/logo.png.
        File file = new File(directory, keyUri);

        if (!file.exists()) {
            Log.d(LOG_TAG, "Not available " + file.getAbsolutePath());
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks for 32-bit pixels; decodeFile returns null if the file cannot be decoded.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    @Override
    public void set(String keyUri, Bitmap bitmap) {
        if (keyUri == null) {
            throw new IllegalArgumentException("key can not be null");
        }

        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap can not be null");
        }

        Log.d(LOG_TAG, "set " + keyUri);

        File file = new File(directory, keyUri);

        // An existing entry, file or directory, is removed first; otherwise the parent folders are
        // created so the stream below can open the file.
        if (file.exists()) {
            deleteDirectory(file);
        } else {
            new File(file.getParent()).mkdirs();
        }

        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument has no effect; write errors are only logged
            // and never reach the caller.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearKeyUri(String keyUri) {
        Log.d(LOG_TAG, "clearKeyUri " + keyUri);
        File file = new File(directory, keyUri);
        if (file.exists()) {
            deleteDirectory(file);
        }
    }

    /**
     * Works depth-first because File.delete fails on a non-empty directory; a plain file skips the
     * loop and is deleted directly.
     */
    void deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();

            for (File aChildren : children) {
                deleteDirectory(aChildren);
            }
        }

        dir.delete();
    }
}
