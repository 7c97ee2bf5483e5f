/*
 * Sends debug and error messages to Android's log under one fixed tag.
 */
package com.priberix.bugreport;

import android.util.Log;

public class Logger {

    private static final String TAG = "YJX";

    public static void D(String str) {
        Log.d(TAG, str);
    }

    public static void E(String str) {
        Log.e(TAG, str);
    }

}
