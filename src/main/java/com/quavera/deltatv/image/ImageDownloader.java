/*
 * Fetches a bitmap for a URL, reporting failures as IOException.
 */
package com.quavera.deltatv.image;

import android.graphics.Bitmap;

import java.io.IOException;

public interface ImageDownloader {
    Bitmap get(String url) throws IOException;
}
