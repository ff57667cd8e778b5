package com.quavera.deltatv;

import android.content.Intent;
import android.webkit.WebView;

import com.quavera.deltatv.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import nl.delta.android.tv.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the HTML5 portal for MainActivity: hands it the portal's URLs and answers its JavaScript
 * calls, as the page would.
 */
public class Portal {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    public final ShadowWebView web;

    private Portal() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
        ShadowLooper.idleMainLooper();
    }

    public static Portal open() {
        return new Portal();
    }

    /** The page navigates to url; the app takes it over. */
    public Portal go(String url) {
        assertTrue(url, web.getWebViewClient().shouldOverrideUrlLoading(webView, url));
        ShadowLooper.idleMainLooper();
        return this;
    }

    /** The page answers the app's latest call of script, which the app must have made. */
    public Portal answer(String script, String value) {
        ShadowLooper.idleMainLooper();
        assertTrue("no call of " + script, ((ShadowPortalWebView) web).answer(script, value));
        ShadowLooper.idleMainLooper();
        return this;
    }

    public String lastScript() {
        ShadowLooper.idleMainLooper();
        return web.getLastEvaluatedJavascript();
    }

    public Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
