/*
 * Drives BarcodeService with ACTION_MEDIA_BUTTON intents that carry KeyEvents, sent through
 * ScanApiTest.send. ScanApiTest.decode then feeds a code to the engine, and ScanApiTest.sent shows
 * which result broadcasts came out. Each test starts after TestState.reset, with the model set to
 * PE900, both scan key preferences on and a freshly created service, which tearDown destroys. The
 * last test starts RegisterService by hand and checks that it leaves a media button PendingIntent
 * aimed at MediaButtonReceiver.
 */
package com.cyvavel.barcodeadmin;

import static com.cyvavel.barcodeadmin.ScanApiTest.decode;
import static com.cyvavel.barcodeadmin.ScanApiTest.send;
import static com.cyvavel.barcodeadmin.ScanApiTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;

import com.cyvavel.barcodeadmin.receiver.MediaButtonReceiver;
import com.cyvavel.barcodeadmin.service.BarcodeService;
import com.cyvavel.barcodeadmin.service.RegisterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

/** Scan keys through MediaButtonReceiver, and RegisterService registering it. */
@RunWith(RobolectricTestRunner.class)
public class ScanKeyTest {
    Application app;
    ServiceController<BarcodeService> service;

    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        // The model and the preferences are set before the service is created below.
        ShadowBuild.setModel("PE900");
        // the PE9xx settings screen shows the shot key, which the receiver reads for KEYCODE_INFO and KEYCODE_F7
        app.getSharedPreferences("com.cyvavel.barcodeadmin_preferences", 0).edit()
                .putBoolean("enable_scan_key", true).putBoolean("enable_scan_key_shot", true).commit();
        // Kept in a field so tearDown can destroy it after every test, whether the test passed or
        // failed.
        service = Robolectric.buildService(BarcodeService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Builds a KeyEvent with downTime and eventTime 0, so only action, key code and repeat count
     * vary between calls.
     */
    void key(int action, int code, int repeat) {
        send(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(0, 0, action, code, repeat)));
    }

    @Test
    public void pressTriggerScansOnKeyDownAndTheResultFollowsBarcodeScan() {
        // Default press mode: the scan is armed on key down, and the key up after it does not
        // disarm it, so the decode below still succeeds.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_INFO, 0);
        assertTrue(decode("key-1", null));
        assertEquals("key-1", sent("barcodeservice.decoder.RESULT").getStringExtra("DATA"));
        assertEquals("key-1", sent("action_barcode_broadcast").getStringExtra("key_barcode_string"));
        // Until a BARCODESCAN intent arrives, the result goes to RESULT and
        // action_barcode_broadcast but not to SCANRESULT.
        assertNull(sent("android.intent.action.SCANRESULT"));

        // A down event with repeat count 1 is ignored, and F1 has no enabling preference set, so
        // neither arms a scan.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO, 1);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, 0);
        assertFalse("a repeat or a key not enabled starts no scan", decode("no", null));

        // A BARCODESCAN intent with no extra switches output to SCANRESULT with the code under
        // "value", and stops the RESULT broadcast.
        send(new Intent("android.intent.action.BARCODESCAN"));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F7, 0);
        assertTrue(decode("key-2", null));
        assertEquals("key-2", sent("android.intent.action.SCANRESULT").getStringExtra("value"));
        assertNull(sent("barcodeservice.decoder.RESULT"));

        // The same action with its boolean extra false turns scan keys off, so F7 no longer arms a
        // scan.
        send(new Intent("android.intent.action.BARCODESCAN").putExtra("android.intent.action.BARCODESCAN", false));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F7, 0);
        assertFalse("scan keys off", decode("no", null));
    }

    @Test
    public void holdTriggerScansWhileHeldAndStopsOnKeyUp() {
        // Trigger method "0" is hold mode: the scan lasts only while the key is down.
        app.getSharedPreferences("com.cyvavel.barcodeadmin_preferences", 0).edit()
                .putString("key_trigger_method", "0").commit();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F7, 0);
        assertTrue(decode("held", null));
        assertEquals("held", sent("action_barcode_broadcast").getStringExtra("key_barcode_string"));
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F7, 0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F7, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F7, 0);
        // The scan was armed and released before this decode, so nothing is armed and the decode
        // fails.
        assertFalse(decode("released", null));
    }

    @Test
    public void registerServiceRegistersTheScanKeyReceiver() throws Exception {
        // Creating the service in setUp started RegisterService among other services, so this
        // skips queued starts until it reaches that one.
        Intent start = shadowOf(app).getNextStartedService();
        while (!new ComponentName(app, RegisterService.class).equals(start.getComponent())) {
            start = shadowOf(app).getNextStartedService();
        }
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaButtonReceiver.class));
        // With FLAG_NO_CREATE, getBroadcast only looks up an existing matching PendingIntent and
        // returns null if none exists, so it works as a probe.
        int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
        assertNull(PendingIntent.getBroadcast(app, 0, button, flags));
        ServiceController<RegisterService> register = Robolectric.buildService(RegisterService.class, start).create().startCommand(0, 1);
        PendingIntent registered = null;
        // Registration is not finished when startCommand returns, so the test polls up to 200
        // times at 50 ms, about 10 s in all.
        for (int i = 0; i < 200 && registered == null; i++) {
            Thread.sleep(50);
            registered = PendingIntent.getBroadcast(app, 0, button, flags);
        }
        TestState.awaitTimerIdle(register.get());
        register.destroy();
        // Asserted only after destroy, so the service is torn down even when no PendingIntent
        // appeared.
        assertNotNull(registered);
    }
}
