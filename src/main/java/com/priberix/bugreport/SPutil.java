/*
 * Stores booleans, ints, strings and longs in one private SharedPreferences file named by SETTING.
 * Overloaded putValue and getValue pairs are picked by the value's type. Each write commits
 * synchronously before returning, so a later getValue on the same key sees it.
 */
package com.priberix.bugreport;

import android.content.Context;
import android.content.SharedPreferences;

public class SPutil {

    /**
     * Every overload shares this file, so keys share one namespace across types. Reading a key
     * stored as an int through the boolean getter throws ClassCastException, as SharedPreferences
     * does on a type mismatch.
     */
    public static final String SETTING = "configuration";

    public static void putValue(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = preferences.edit();
        myEditor.putBoolean(key, value);
        // commit blocks the calling thread until the write finishes and returns whether it
        // succeeded, a result discarded here.
        myEditor.commit();
    }

    public static boolean getValue(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
        // The default is returned only when the key is absent. A stored value, even false, is
        // returned as it is.
        return preferences.getBoolean(key, defaultValue);
    }

    public static void putValue(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = preferences.edit();
        myEditor.putInt(key, value);
        myEditor.commit();
    }

    public static int getValue(Context context, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultValue);
    }

    public static void putValue(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = preferences.edit();
        myEditor.putString(key, value);
        myEditor.commit();
    }

    public static String getValue(Context context, String key, String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
        // A stored string is returned even if empty, and the default only replaces a missing key.
        return preferences.getString(key, defaultValue);
    }

    public static void putValue(Context context, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = preferences.edit();
        myEditor.putLong(key, value);
        myEditor.commit();
    }

    public static long getValue(Context context, String key, long defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
        return preferences.getLong(key, defaultValue);
    }
}
