/*
 * Exposes the device serial number from Build to the upgrade code.
 */
package com.priberix.upgrade.utils;

import android.os.Build;

public class PhoneUtil {

    /**
     * Build.SERIAL; "unknown" for apps targeting Android 8 or later, which may no longer read it.
     */
    public static String getSerialNumber() {
        return Build.SERIAL;
    }
}
