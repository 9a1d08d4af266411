/*
 * Wraps one private SharedPreferences file named PersistentSettings, and every getter and setter
 * goes through the static instance.
 */
package com.zenbevel.psdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value settings kept in the app's SharedPreferences, so they survive a restart; initialize
 * must run before getInstance is used.
 */
public class PersistentSettings {
    private static final String PREFERENCES_NAME = "PersistentSettings";

    /**
     * Null until initialize runs, so getInstance returns null before then; a second initialize
     * replaces it with a new wrapper over the same preferences file.
     */
    private static PersistentSettings instance = null;

    private SharedPreferences preferences;

    public static PersistentSettings getInstance() {
        return instance;
    }

    public static void initialize(Activity activity) {
        instance = new PersistentSettings();
        instance.preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        // apply returns at once and writes to disk in the background; a later get in this process
        // already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void removeSetting(String key) {
        preferences.edit().remove(key).apply();
    }
}
