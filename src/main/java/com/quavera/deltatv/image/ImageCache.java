/*
 * Contract for bitmap caches keyed by strings, clearable whole or per key.
 */
package com.quavera.deltatv.image;

import android.graphics.Bitmap;

public interface ImageCache {
    Bitmap get(String keyUri);

    void set(String keyUri, Bitmap bitmap);

    void clear();

    void clearKeyUri(String keyUri);
}
