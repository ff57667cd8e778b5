/*
 * In-memory LRU bitmap cache bounded by the total byte count of its bitmaps rather than by entry
 * count. The access-ordered map keeps the least recently used entry first. set adds the new
 * bitmap's bytes, subtracts any replaced one, and then trimToSize evicts from the head until the
 * total fits. size must equal the sum of getBitmapBytes over the map; trimToSize throws when that
 * accounting visibly breaks. Map and size are touched only while holding the instance lock.
 */
package com.quavera.deltatv.image;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryImageCache implements ImageCache {

    /**
     * Access-ordered, so each get moves the entry to the tail.
     */
    final LinkedHashMap<String, Bitmap> map;

    /**
     * Byte budget; it must be positive.
     */
    private final long maxSize;

    /**
     * Running byte total of the mapped bitmaps.
     */
    private long size;

    public MemoryImageCache(long maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Max size must be positive.");
        }

        this.maxSize = maxSize;
        // The third argument, true, selects access order instead of insertion order.
        this.map = new LinkedHashMap<String, Bitmap>(0, 0.75f, true);
    }

    @Override
    public Bitmap get(String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        synchronized (this) {
            Bitmap mapValue = map.get(key);
            if (mapValue != null) {
                return mapValue;
            }
            return null;
        }
    }

    @Override
    public void set(String key, Bitmap value) {
        if (key == null) {
            throw new IllegalArgumentException("key can't be null");
        }
        if (value == null) {
            throw new IllegalArgumentException("bitmap can't be null");
        }

        synchronized (this) {
            // Adding before the put and subtracting the replaced value after nets the change, e.g.
            // replacing 4 MB with 6 MB adds 2 MB.
            size += getBitmapBytes(value);
            Bitmap previous = map.put(key, value);
            if (previous != null) {
                size -= getBitmapBytes(previous);
            }
        }

        // Runs outside the block; trimToSize takes the lock for each eviction on its own.
        trimToSize(maxSize);
    }

    @Override
    public final synchronized void clear() {
        // Using -1 keeps the loop running until the map is empty, so zero-byte bitmaps are evicted
        // too, which a limit of 0 would leave.
        trimToSize(-1); // -1 will evict 0-sized elements
    }

    @Override
    public final void clearKeyUri(String uri) {
        synchronized (this) {
            boolean changed = false;
            int uriLength = uri.length();
            Iterator<Map.Entry<String, Bitmap>> i = map.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, Bitmap> entry = i.next();
                String key = entry.getKey();
                Bitmap value = entry.getValue();
                // Matches only keys whose text before the first newline equals uri exactly; e.g.
                // uri "a" matches "a\nx" but not "ab\nx", and keys without a newline never match.
                int newlineIndex = key.indexOf('\n');
                if (newlineIndex == uriLength && key.substring(0, newlineIndex).equals(uri)) {
                    i.remove();
                    size -= getBitmapBytes(value);
                    changed = true;
                }
            }

            if (changed) {
                trimToSize(maxSize);
            }
        }
    }

    private void trimToSize(long maxSize) {
        while (true) {
            synchronized (this) {
                // A negative total, or an empty map with a nonzero total, means the byte
                // accounting has broken.
                if (size < 0 || (map.isEmpty() && size != 0)) {
                    throw new IllegalStateException("MemoryImageCache is corrupted");
                }
                if (size <= maxSize || map.isEmpty()) {
                    break;
                }

                // The head of an access-ordered map is the least recently used entry.
                Map.Entry<String, Bitmap> toEvict = map.entrySet().iterator().next();
                String key = toEvict.getKey();
                Bitmap value = toEvict.getValue();
                map.remove(key);
                size -= getBitmapBytes(value);
            }
        }
    }

    /**
     * getByteCount reflects dimensions and pixel config, e.g. 100×100 ARGB_8888 gives 40,000
     * bytes.
     */
    static int getBitmapBytes(Bitmap bitmap) {
        int result = bitmap.getByteCount();
        if (result < 0) {
            throw new IllegalStateException("Negative size: " + bitmap);
        }
        return result;
    }
}
