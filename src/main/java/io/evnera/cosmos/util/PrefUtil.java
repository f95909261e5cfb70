/*
 * Static helpers that read and write single values in the shared preferences from
 * App.getPreferences(). Writes use apply(), which updates the in-memory values at once and saves
 * to disk in the background. Reads return the given default when the key is absent.
 */
package io.evnera.cosmos.util;

import android.content.SharedPreferences;

import io.evnera.cosmos.App;

public class PrefUtil {

    public static void putString(String key, String value) {
        SharedPreferences prefs = App.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences prefs = App.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences prefs = App.getPreferences();
        return prefs.getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences prefs = App.getPreferences();
        return prefs.getBoolean(key, defaultValue);
    }

}
