/*
 * Fetches one image over HTTP and decodes it into a Bitmap, throwing an IOException on any status
 * other than 200.
 */
package com.quavera.deltatv.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image over HttpURLConnection. An answer that is not an image gives null.
 */
public class UrlConnectionImageDownloader implements ImageDownloader {

    @Override
    public Bitmap get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The message carries the status and the URL.
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } finally {
            // Runs after the stream is closed, on every path: decoded, failed to decode or thrown.
            connection.disconnect();
        }
    }
}
