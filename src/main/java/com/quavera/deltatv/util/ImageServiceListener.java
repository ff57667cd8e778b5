package com.quavera.deltatv.util;

import android.graphics.drawable.Drawable;

/**
 * Callbacks of ImageService.assignImageLazy. imageReady runs on a background thread, and a null
 * image means the image could not be had.
 */
public interface ImageServiceListener {
    void imageLoadStarted(ImageService service, String imageLocation, int defaultResId);

    void imageReady(ImageService service, String imageLocation, Drawable image, int defaultResId);
}
