/*
 * Supplies the current wall-clock time in milliseconds and turns such a value into a readable GMT
 * timestamp.
 */
package com.priberix.bugreport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormat {
    public static long getTime() {
        return System.currentTimeMillis();
    }

    /**
     * Milliseconds since the epoch as GMT, for example "2026-12-16 06:05:59".
     */
    public static String timeToGMT(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Fixing the zone makes the text the same on every device, whatever its local time zone
        // setting.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }
}
