/*
 * Boots the app under Robolectric with the custom web view shadow and checks that startup creates
 * the application's settings, rendering and database services and opens the portal start page in
 * the activity's web view. The debugging flag is set to true before the activity is built, so the
 * later check proves that startup itself switched web contents debugging off.
 */
package com.quavera.deltatv;

import android.webkit.WebView;

import com.quavera.deltatv.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import nl.delta.android.tv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPortalWebView.class)
public class StartTest {

    @Test
    public void theAppStartsAndOpensThePortal() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.settings);
        assertNotNull(app.renderingService);
        assertNotNull(app.databaseManager);

        ShadowPortalWebView.webContentsDebugging = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(ShadowPortalWebView.webContentsDebugging);
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://tv.example/html5/", shadow.getLastLoadedUrl());
        // The user agent string must end with the version suffix the app adds.
        assertTrue(webView.getSettings().getUserAgentString().endsWith("/4.2.2"));
        // The page calls into the app through the JavaScript interface registered as "Android".
        assertNotNull(shadow.getJavascriptInterface("Android"));
    }
}
