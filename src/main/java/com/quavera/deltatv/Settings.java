package com.quavera.deltatv;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application Settings.
 */
@Singleton
public class Settings {
    /**
     * Singleton, so every injection point shares the same lastUpdateTimes cache.
     */
    @Inject
    private Application app;
    @Inject
    private SharedPreferences prefs;

    public static final String ACTIVE_RENDERER = "active_renderer";
    private static final String SHOULD_START_BOOXMOTE_ONRESUME = "SHOULD_START_BOOXMOTE_ONRESUME";
    private static final String SHOULD_START_PLAYER_ONBACK = "SHOULD_START_PLAYER_ONBACK";

    private static final String VIDEO_QUALITY_KEY = "video_quality_key";
    private static final String BOOXMOTE_BASE_URL = "booxmote_base_url";

    /**
     * Times stored through setLastUpdateTime. Reads check this map before the preferences. It is a
     * concurrent map so other threads can read and write it.
     */
    private final Map<String, Long> lastUpdateTimes = new ConcurrentHashMap<>();

    /**
     * Returns 0 when the key was never stored in either place.
     */
    public long getLastUpdateTime(String key) {
        // Entries are never removed and values are never null, so the get after containsKey cannot
        // unbox null.
        if (lastUpdateTimes.containsKey(key)) {
            return lastUpdateTimes.get(key);
        }
        return this.prefs.getLong(key, 0l);
    }

    public void setLastUpdateTime(String key, long time) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong(key, time);
        // apply() writes to disk asynchronously. The cache is updated right after, so reads in
        // this process see the new time at once.
        editor.apply();
        lastUpdateTimes.put(key, time);
    }

    /**
     * Defaults to high quality when nothing has been stored.
     */
    public boolean isHighVideoQuality() {
        return this.prefs.getBoolean(VIDEO_QUALITY_KEY, true);
    }

    /**
     * Defaults to false when never stored.
     */
    public boolean getShouldStartBooxmoteOnResume() {
        return getStoredBooleanPreference(SHOULD_START_BOOXMOTE_ONRESUME, false);
    }

    public void setShouldStartBooxmoteOnResume(boolean shouldStart) {
        storePreference(SHOULD_START_BOOXMOTE_ONRESUME, shouldStart);
    }

    public boolean getShouldStartPlayerOnback() {
        return getStoredBooleanPreference(SHOULD_START_PLAYER_ONBACK, false);
    }

    public void setShouldStartPlayerOnback(boolean shouldStart) {
        storePreference(SHOULD_START_PLAYER_ONBACK, shouldStart);
    }

    /**
     * Store a string preference
     *
     * @param key
     * @param value
     */
    public void storePreference(String key, String value) {
        // Every storePreference overload goes through editorCommit, so all writes are
        // asynchronous.
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(key, value);
        editorCommit(editor);
    }

    /**
     * Store an int preference
     *
     * @param key
     * @param value
     */
    public void storePreference(String key, int value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt(key, value);
        editorCommit(editor);
    }

    /**
     * Store a boolean preference
     *
     * @param key
     * @param value
     */
    public void storePreference(String key, boolean value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(key, value);
        editorCommit(editor);
    }

    /**
     * Get a stored preference with default value provided
     *
     * @param key
     * @param defValue
     * @return Stored or default preference value
     */
    public String getStoredStringPreference(String key, String defValue) {
        return this.prefs.getString(key, defValue);
    }

    /**
     * Get a stored preference with default value provided
     *
     * @param key
     * @param defValue
     * @return Stored or default preference value
     */
    public int getStoredIntPreference(String key, int defValue) {
        return this.prefs.getInt(key, defValue);
    }

    /**
     * Get a stored preference with default value provided
     *
     * @param key
     * @param defValue
     * @return Stored or default preference value
     */
    public boolean getStoredBooleanPreference(String key, boolean defValue) {
        return this.prefs.getBoolean(key, defValue);
    }

    /*
     * Perform an editor commit using editor.apply
     */
    private void editorCommit(SharedPreferences.Editor editor) {
        // apply() queues the disk write and returns without reporting success, unlike commit().
        editor.apply();
    }

    public String getBooxmoteBaseUrl() {
        // Returned when no URL has been stored, so callers always get a non-null string.
        return getStoredStringPreference(BOOXMOTE_BASE_URL, "http://invalid");
    }

    public void setBooxmoteBaseUrl(String url) {
        storePreference(BOOXMOTE_BASE_URL, url);
    }

    public static final String MUTE = "mute";
    /**
     * ChromeCastActivity stores the selected cast route id under this key.
     */
    public static final String PREFS_KEY_ROUTE_ID = "route-id";
}
