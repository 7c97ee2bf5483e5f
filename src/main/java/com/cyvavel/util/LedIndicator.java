/*
 * Blinks a device LED by reading and writing its sysfs brightness file through shell commands run
 * by ShellUtil. blink uses the red LED if its file existed when the class loaded, and blinkWithLed
 * switches off the other of red and green before starting a background thread that toggles the
 * chosen LED count times. The static blinking flag drops new requests while a thread runs, and the
 * thread clears it when it finishes.
 */
package com.cyvavel.util;

import android.util.Log;

import java.io.File;

public class LedIndicator {
    public static int blinkCount = 10;
    /**
     * Probed once at class load, so an LED file that appears later is never seen.
     */
    private static boolean hasRed = (new File("/sys/class/leds/red/brightness")).exists();
    private static boolean hasGreen = (new File("/sys/class/leds/green/brightness")).exists();
    private static boolean hasBlue = (new File("/sys/class/leds/blue/brightness")).exists();
    private static boolean blinking = false;

    private static boolean debugEnabled = false;

    public static void blinkDefault() {
        blink(blinkCount);
    }

    /**
     * delay is the pause in milliseconds between the two toggles of a single blink cycle.
     */
    public static void blink(int delay) {

        if (hasRed) {//红灯
            blinkWithLed(delay, 1, "/sys/class/leds/red/brightness");
            Log.d("BS:LedIndicator", "blink " + delay + ", hasRed" + hasRed);
        } else {
            Log.d("BS:LedIndicator", "blink " + delay + ", noColor");
        }


    }

    /**
     * @param delay   延迟
     * @param count   次数
     * @param ledPath 路径
     */
    public static void blinkWithLed(final int delay, final int count, final String ledPath) {
        if (debugEnabled) {
            Log.d("BS:LedIndicator", "blink " + delay + ", " + count);
        }

        final String anotherLed = ledPath.equals("/sys/class/leds/red/brightness")
                ? "/sys/class/leds/green/brightness"
                : "/sys/class/leds/red/brightness";

        // A request that arrives while a blink thread is running is dropped, not queued.
        if (!blinking) {
            blinking = true;

            if (isLedOn(anotherLed)) {
                turnLedOff(anotherLed);
            }
            Log.d("BS:LedIndicator", "blink anotherLed" + delay + ", " + count);
            new Thread() {
                @Override
                public void run() {
                    // Each pass toggles twice with a sleep between, so an LED that starts off is
                    // lit for about delay milliseconds and ends off again; with delay 0 there is
                    // no pause.
                    for (int i = 0; i < count; i++) {
                        toggleLed(ledPath);
                        try {
                            if (delay > 0) {
                                sleep(delay);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        toggleLed(ledPath);
                    }
                    blinking = false;
                }
            }
                    .start();
        }
    }

    private static boolean isLedOn(String ledPath) {
        ShellUtil.Result result = ShellUtil.runCommand("cat " + ledPath, false);
        Log.v("BS:LedIndicator", ledPath + " isOn: " + result.exitCode + ", " + result.output + "/" + result.error);
        if (debugEnabled) {
            Log.v("BS:LedIndicator", ledPath + " isOn: " + result.exitCode + ", " + result.output + "/" + result.error);
        }
        // Output lines are joined with no separator, so a file holding 255 reads back as exactly
        // "255"; any other value, or a failed read, counts as off.
        return (result.exitCode == 0 && result.output.equals("255"));
    }

    private static void turnLedOn(String ledPath) {
        // Writes go through su, while reads in isLedOn run in a plain shell.
        ShellUtil.Result result = ShellUtil.runCommand("echo 255 > " + ledPath, true);
        if (debugEnabled) {
            Log.v("BS:LedIndicator", ledPath + " turnOn: " + result.exitCode + ", " + result.output + ". " + result.error);
        }
    }

    private static void turnLedOff(String ledPath) {
        ShellUtil.Result result = ShellUtil.runCommand("echo 0 > " + ledPath, true);
        if (debugEnabled) {
            Log.v("BS:LedIndicator", ledPath + " turnOff: " + result.exitCode + ", " + result.output + ". " + result.error);
        }
    }

    /**
     * Because the state is read back first, a failed read makes the LED always switch on.
     */
    private static void toggleLed(String ledPath) {
        if (isLedOn(ledPath)) {
            turnLedOff(ledPath);
        } else {
            turnLedOn(ledPath);
        }
    }
}
