/*
 * Prints a snapshot of the started app and asserts nothing, so it fails only if one of its steps
 * throws. Unlike AppTestBase subclasses, it keeps the stock WebView shadow and resets no statics
 * afterwards.
 */
package com.quavera.deltatv;

import android.webkit.WebView;

import com.quavera.deltatv.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import nl.delta.android.tv.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: Robolectric creates MainApplication and launches MainActivity.
 * Prints what the screen shows. Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        // setup takes the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work posted to the main looper run before the views are read.
        ShadowLooper.idleMainLooper();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Screen:      " + activity.getClass().getSimpleName() + ", title \"" + activity.getTitle() + "\"");
        // The last URL the WebView was asked to load, as the shadow recorded it.
        System.out.println("Page:        " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent:  " + webView.getSettings().getUserAgentString());
        // Calls the object registered under "Android" directly, as the page's script would.
        System.out.println("JS bridge:   window.Android.returnVersion() = "
                + ((MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android")).returnVersion());
    }
}
