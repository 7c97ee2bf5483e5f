/*
 * Holds mutable static counters and flags shared process-wide between callers.
 */
package com.cyvavel.util;

public class Constants {
    public static int timeTickCount = 0;
    public static int codeDefaultsPending = 0;
    public static boolean settingsLocked = false;
    public static long timeoutMillis = 52;
}
