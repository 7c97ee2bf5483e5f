/*
 * Vibrates the device for a given number of milliseconds through the service's vibrator.
 */
package com.cyvavel.util;

import android.app.Service;
import android.os.Vibrator;

public class VibratorUtil {
    public static void vibrate(Service service, long milliseconds) {
        Vibrator vib = (Vibrator) service.getSystemService(Service.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }
}
