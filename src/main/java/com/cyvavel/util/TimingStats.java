/*
 * Logs the time since its previous call. The first call only sets the baseline and logs +0; calls
 * at 1000 ms and 1250 ms then log +250.
 */
package com.cyvavel.util;

import android.util.Log;

public class TimingStats {
    public static long lastTimestamp = 0;
    public static long elapsed = 0;

    public static void logTiming(String tag) {
        if (lastTimestamp == 0) {
            lastTimestamp = System.currentTimeMillis();
            elapsed = 0;
        } else {
            elapsed = System.currentTimeMillis() - lastTimestamp;
            lastTimestamp = System.currentTimeMillis();
        }

        Log.v("rtStat", tag + " @" + lastTimestamp + "    +" + elapsed);
    }
}
