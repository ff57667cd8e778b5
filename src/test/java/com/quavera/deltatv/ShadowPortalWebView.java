package com.quavera.deltatv;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every JavaScript call the app makes until the portal answers it, as a page would.
 */
@Implements(WebView.class)
public class ShadowPortalWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();
    final List<ValueCallback<String>> callbacks = new ArrayList<>();
    static boolean webContentsDebugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        webContentsDebugging = enabled;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }

    /** Answers the latest call of script; false when the app made none. */
    boolean answer(String script, String value) {
        int i = scripts.lastIndexOf(script);
        if (i < 0) {
            return false;
        }
        scripts.remove(i);
        callbacks.remove(i).onReceiveValue(value);
        return true;
    }
}
