/*
 * Saves and loads ints, strings and booleans in the app-private "config" preferences file. Every
 * method opens the file on first use and caches it in a static field, so a value written by one
 * method is read back by the loaders.
 */
package com.cyvavel.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
     /**
      * Taken from whichever context is passed first and kept for the process lifetime.
      */
     private static SharedPreferences prefs = null;

    public static  void saveInt(Context context,String name,int target) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        // apply() makes the value visible to later loads at once, while the disk write happens in
        // the background.
        prefs.edit().putInt(name, target).apply();
    }

    public static  void saveString(Context context,String name,String target) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        prefs.edit().putString(name, target).apply();
    }

    public static  void saveBooleanPref(Context context,String name,boolean target) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        prefs.edit().putBoolean(name, target).apply();
    }

    public static   int  loadInt(Context context,String name,int defaultValue) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        return prefs.getInt(name, defaultValue) ;
    }
    /**
     * Returns a boxed Boolean built from the primitive result, so it is never null here.
     */
    public static  Boolean  loadBoolean(Context context,String name,boolean  defaultValue) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        return prefs.getBoolean(name,defaultValue) ;
    }

    public static  String  loadString(Context context,String name,String defaultValue) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
        // The stored value, or defaultValue (which may be null) when the key is missing.
        return prefs.getString(name,defaultValue) ;
    }
}
