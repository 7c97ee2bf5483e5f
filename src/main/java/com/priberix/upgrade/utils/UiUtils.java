/*
 * Keeps one Context in a static field so the upgrade helpers can reach it without a parameter.
 * Each setContext call replaces the previous context.
 */
package com.priberix.upgrade.utils;

import android.content.Context;

public class UiUtils {

    private static Context context;

    /**
     * The context last given to UpdateManager.checkVersion, or null before any check.
     */
    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        UiUtils.context = context;
    }
}
