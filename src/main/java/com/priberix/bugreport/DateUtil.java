/*
 * Formats a date relative to today as a day-level string, using the device's default time zone.
 */
package com.priberix.bugreport;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateUtil {
    /**
     * Today moved by the given number of days, as a fixed-width date with the largest unit first
     * ("yyyy-MM-dd"), so that string order is date order.
     */
    public static String getOtherDay(int days) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls over months and years, so -1 on the first of a month gives the last
        // day of the month before.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }
}
