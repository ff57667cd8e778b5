package com.quavera.deltatv.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quavera.deltatv.exception.QvikException;
import com.quavera.deltatv.http.HttpDownloadListener;
import com.quavera.deltatv.http.QvikHttpServiceInterface;

import java.io.File;

/**
 * Loads images by URL into a cache folder and hands them to listeners from a background thread.
 */
public class ImageService {
    private static final ImageService instance = new ImageService();

    private File cacheFolder;
    private QvikHttpServiceInterface http;

    public static ImageService getInstance() {
        return instance;
    }

    public static void init(File cacheFolder, QvikHttpServiceInterface http) {
        instance.cacheFolder = cacheFolder;
        instance.http = http;
    }

    /**
     * Serves the image from the cache folder, or downloads it there first. sampleSize is the
     * decoding step, as BitmapFactory takes it: 1 decodes every pixel. Without a url there is
     * nothing to load, and the listener keeps its default.
     */
    public void assignImageLazy(final ImageServiceListener listener, final String url,
                                final int defaultResId, final int sampleSize) {
        listener.imageLoadStarted(this, url, defaultResId);
        if (url == null) {
            return;
        }
        final File file = new File(cacheFolder, String.valueOf(Math.abs(url.hashCode())));
        WorkService.execute(new Runnable() {
            @Override
            public void run() {
                if (file.exists()) {
                    listener.imageReady(ImageService.this, url, decode(file, sampleSize), defaultResId);
                    return;
                }
                http.downloadFile(url, file, new HttpDownloadListener() {
                    @Override
                    public void handleFileReady(String tempFilePath) {
                        listener.imageReady(ImageService.this, url, decode(file, sampleSize), defaultResId);
                    }

                    @Override
                    public void handleErrorResponse(QvikException failure) {
                        listener.imageReady(ImageService.this, url, null, defaultResId);
                    }
                });
            }
        });
    }

    private static Drawable decode(File file, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return bitmap != null ? new BitmapDrawable(Resources.getSystem(), bitmap) : null;
    }
}
