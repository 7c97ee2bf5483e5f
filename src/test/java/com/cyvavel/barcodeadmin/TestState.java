/*
 * Puts static fields of the app and its libraries back to the values a fresh process would start
 * with, and offers two helpers. setStatic writes any static field, private ones included, through
 * reflection. awaitTimerIdle blocks until RegisterService's timer has no task running. Every test
 * class calls reset from its setUp before it touches the app.
 */
package com.cyvavel.barcodeadmin;

import com.cyvavel.barcodeadmin.reader.SoftwareReader;
import com.cyvavel.barcodeadmin.service.BarcodeService;
import com.cyvavel.barcodeadmin.receiver.ScanBroadcastReceiver;
import com.cyvavel.barcodeadmin.service.RegisterService;
import com.cyvavel.barcodeadmin.receiver.SupportReceiver;
import com.cyvavel.util.Constants;
import com.cyvavel.util.NetworkMonitor;
import com.cyvavel.util.PrefsHelper;
import com.priberix.upgrade.http.UpdateProtocol;
import com.zebra.adc.decoder.BarCodeReader;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * Robolectric keeps the app's classes loaded from one test to the next, so static state that a
 * new process starts without is put back here before each test.
 */
public final class TestState {
    public static void reset() {
        // PrefsHelper's prefs field is set to null, so nothing it held from an earlier test's
        // application is reused.
        setStatic(PrefsHelper.class, "prefs", null);
        Constants.settingsLocked = false;
        Constants.timeTickCount = 0;
        Constants.codeDefaultsPending = 0;
        BarcodeApplication.locked = false;
        BarCodeReader.present = true;
        BarCodeReader.model = "SE4710-LR000";
        BarcodeService.callbackEnabled = true;
        setStatic(SoftwareReader.class, "barCodeReader", null);
        ScanBroadcastReceiver.scanEnabled = false;
        setStatic(NetworkMonitor.class, "instance", null);
        // Set back to true so that a sync done in one test does not keep the next test from
        // syncing.
        setStatic(RegisterService.class, "timeSyncPending", true);
        // UpdateCheckTest relies on CHECK_TIME being 1 for a saved answer to still count; a test
        // that leaves it at -1 would make every later saved answer stale.
        UpdateProtocol.CHECK_TIME = 1;
        setStatic(SupportReceiver.class, "instance", null);
    }

    /**
     * Waits until the service's timer is between runs of its task: a run left going when the test
     * ends would reach into the next test's environment, and an exception there ends the test JVM
     * through the app's crash handler.
     */
    public static void awaitTimerIdle(RegisterService service) throws Exception {
        // timer is private, so it is read through reflection.
        Field field = RegisterService.class.getDeclaredField("timer");
        field.setAccessible(true);
        final CountDownLatch idle = new CountDownLatch(1);
        ((Timer) field.get(service)).schedule(new TimerTask() {
            @Override
            public void run() {
                idle.countDown();
            }
        }, 0);
        // Waits with no timeout, so a timer task that never returns blocks the test here.
        idle.await();
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            // A wrong field name or type fails the test as an assertion instead of being passed
            // over.
            throw new AssertionError(e);
        }
    }
}
