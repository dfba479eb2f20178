/*
 * Static helpers that write and read single values in one private SharedPreferences file, so every
 * key shares the same store. Writers commit with apply(), and readers fall back to fixed defaults
 * when a key is absent.
 */
package com.fenvevik.devicesync.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AnalyticsPrefs {
    private static final String PREF_ANALYTICS_DATA = "PREF_ANALYTICS_DATA";

    public synchronized static void putLong(Context context,String key, long value) {
        // Mode 0 is Context.MODE_PRIVATE; the synchronized modifier serializes the three writers
        // on the class, while the getters take no lock.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_ANALYTICS_DATA, 0).edit();
        editor.putLong(key, value);
        // apply() updates the in-memory preferences at once and saves to disk in the background,
        // so a getter called right after sees the new value.
        editor.apply();
    }
    public synchronized static void putString(Context context,String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_ANALYTICS_DATA, 0).edit();
        editor.putString(key, value);
        editor.apply();
    }
    public synchronized static void putBoolean(Context context,String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_ANALYTICS_DATA, 0).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean2(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_ANALYTICS_DATA, 0);
        return preferences.getBoolean(key, false);
    }
    public static long getLong2(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_ANALYTICS_DATA, 0);
        return preferences.getLong(key, 0);
    }
    public static String getString2(Context context,String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_ANALYTICS_DATA, 0);
        // Missing keys give false, 0 and null from the three getters, so an absent boolean or long
        // cannot be told apart from a stored false or 0; only this getter signals absence with
        // null.
        return preferences.getString(key, null);
    }
}
