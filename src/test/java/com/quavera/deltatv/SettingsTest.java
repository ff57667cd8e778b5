/*
 * Checks Settings against the raw preferences file it keeps, in both directions. A value written
 * straight into the file is read back by the getter, and a setter's value lands in the file under
 * its key. Several defaults are pinned as well.
 */
package com.quavera.deltatv;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTestBase {

    @Test
    public void settingsAreStoredInTheAppsPreferencesWithTheirDefaults() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("com.quavera.booxtv", Context.MODE_PRIVATE);
        Settings settings = app.settings;

        // A key never written reads as 0.
        assertEquals(0, settings.getLastUpdateTime("epg"));
        // commit writes at once, so the next read sees the value.
        prefs.edit().putLong("epg", 1234L).commit();
        assertEquals(1234L, settings.getLastUpdateTime("epg"));
        settings.setLastUpdateTime("epg", 5678L);
        assertEquals(5678L, settings.getLastUpdateTime("epg"));
        assertEquals(5678L, prefs.getLong("epg", 0));

        assertTrue(settings.isHighVideoQuality());
        // The base URL used when none is stored.
        assertEquals("http://invalid", settings.getBooxmoteBaseUrl());
        assertFalse(settings.getShouldStartBooxmoteOnResume());
        settings.setShouldStartBooxmoteOnResume(true);
        settings.setShouldStartPlayerOnback(true);
        // PREFS_KEY_ROUTE_ID is stored under "route-id".
        settings.storePreference(Settings.PREFS_KEY_ROUTE_ID, "route-1");
        assertTrue(prefs.getBoolean("SHOULD_START_BOOXMOTE_ONRESUME", false));
        assertTrue(settings.getShouldStartPlayerOnback());
        assertEquals("route-1", prefs.getString("route-id", null));
    }
}
