/*
 * Reads and writes strings, booleans and ints in one private SharedPreferences file. Each
 * getInstance call builds a new wrapper around the same file. A missing key reads as "", false or
 * 0.
 */
package com.brarario.android_notarization.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置的读写，保存在同一个SharedPreferences文件中
 */
public class PreferenceHelper {

    private static final String PREFERENCES_NAME = "notarization_settings";

    private final SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** SharedPreferences 本身由系统缓存，这里每次包装一下即可 */
    public static PreferenceHelper getInstance(Context context) {
        return new PreferenceHelper(context);
    }

    public String getString(String key) {
        // A missing key returns "" rather than null, so callers cannot tell an absent value from a
        // stored empty one.
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value but a disk failure is not reported.
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        // Reading a key that was stored with another type throws ClassCastException.
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
