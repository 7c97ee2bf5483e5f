/*
 * Exercises BarcodeService through its broadcast intents. Each test sends an action to the
 * application and runs the main looper so receivers handle it. It then inspects the engine from
 * BarCodeReader.getEngine, the shared preferences, the broadcasts sent back and the service
 * intents started. A fresh BarcodeService is created before each test and destroyed after it, and
 * TestState.reset clears shared statics first. The last test drives legacyBarcodeService through
 * its KEY_ACTION command strings instead of broadcasts.
 */
package com.cyvavel.barcodeadmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import com.cyvavel.barcodeadmin.reader.SoftwareReader;
import com.cyvavel.barcodeadmin.service.BarcodeService;
import com.cyvavel.barcodeadmin.service.legacyBarcodeService;
import com.cyvavel.util.ConfigStore;
import com.zebra.adc.decoder.BarCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The broadcast APIs and the legacy service, on the imaging-engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScanApiTest {
    Application app;
    ServiceController<BarcodeService> service;

    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        // Only onCreate is run; the tests rely on broadcasts reaching the service after that
        // alone.
        service = Robolectric.buildService(BarcodeService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    static void send(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared first, so sent() finds only broadcasts caused by this intent and not earlier
        // ones.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper. Idling it runs the receivers before send
        // returns, so the assertions that follow see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void send(String action) {
        send(new Intent(action));
    }

    static boolean decode(String code, byte[] image) {
        // Feeds a decode straight into the engine. ISO-8859-1 maps each char below 256 to one
        // byte, so the test text becomes exactly the raw bytes the engine reports. The call
        // returns false when the engine refuses the decode, as after a stop action below.
        return BarCodeReader.getEngine().decode(3, code.getBytes(StandardCharsets.ISO_8859_1), image);
    }

    static Intent sent(String action) {
        List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Searches from the end, so the newest matching broadcast is returned; null when none was
        // sent since the last clear.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (action.equals(all.get(i).getAction())) {
                return all.get(i);
            }
        }
        return null;
    }

    Intent started(String action) {
        Intent intent;
        // Consumes started-service intents until one matches and drops the others, so each call
        // sees only starts after the previous match.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    SharedPreferences prefs() {
        // The file that PreferenceManager uses as the default preferences for this package name.
        return app.getSharedPreferences("com.cyvavel.barcodeadmin_preferences", 0);
    }

    @Test
    public void eachStartScanActionGivesItsApisResult() {
        // Each row holds the start action, the result action of the same API, and the extra that
        // carries the scanned data.
        String[][] apis = {
                {"android.intent.action.BARCODESTARTSCAN", "android.intent.action.SCANRESULT", "value"},
                {"priberix.decoder.SCAN", "priberix.decoder.RESULT", "DATA"},
                {"com.geenk.action.START_SCAN", "com.geenk.action.GET_SCANDATA", "data"}};
        for (String[] api : apis) {
            send(api[0]);
            assertTrue(api[0], decode("A-" + api[0], null));
            Intent result = sent(api[1]);
            Object value = result.getExtras().get(api[2]);
            // One API sends the data as bytes and the others as a String, so bytes are turned back
            // into text before comparing.
            assertEquals("A-" + api[0], value instanceof byte[] ? new String((byte[]) value) : value);
            // Nothing goes out on barcodeservice.decoder.RESULT, so a scan started through one API
            // answers only on that API's result action.
            assertNull(sent("barcodeservice.decoder.RESULT"));
        }
    }

    @Test
    public void stopOpenAndCloseActionsDriveTheEngine() {
        String[][] pairs = {
                {"android.intent.action.BARCODESTARTSCAN", "android.intent.action.BARCODESTOPSCAN"},
                {"priberix.decoder.SCAN", "priberix.decoder.STOP"},
                {"com.geenk.action.START_SCAN", "com.geenk.action.STOP_SCAN"}};
        for (String[] pair : pairs) {
            send(pair[0]);
            send(pair[1]);
            // After the matching stop action the engine refuses the decode.
            assertFalse(pair[1], decode("stopped", null));
            // portOff releases the engine, leaving getEngine null, and portOn creates it again;
            // the loop repeats this for every API.
            send("portOff");
            assertNull(BarCodeReader.getEngine());
            send("portOn");
            assertNotNull(BarCodeReader.getEngine());
        }
        send("priberix.decoder.CLOSE");
        assertNull(BarCodeReader.getEngine());

        // Continuous scanning is turned on first, so the check below can show that the scan switch
        // turns it off.
        prefs().edit().putBoolean("enable_continues_scanT", true).apply();
        // The scan switch with extra 1 keeps the engine on and locks the app. It also turns the
        // scan key off, sets output_key_mode to "0" and asks the service to reload its settings.
        send(new Intent("com.geenk.action.SCAN_SWITCH").putExtra("extra", 1));
        assertNotNull(BarCodeReader.getEngine());
        assertTrue(BarcodeApplication.locked);
        assertFalse(prefs().getBoolean("enable_scan_key", true));
        assertEquals("0", prefs().getString("output_key_mode", null));
        // The settings reload goes out as a service intent rather than being applied directly. The
        // test therefore resolves it to a service and then feeds it to onStartCommand itself.
        Intent update = started("barcodeservice.action.UPDATE_SETTINGS");
        assertNotNull(app.getPackageManager().resolveService(update, 0));
        service.get().onStartCommand(update, 0, 1);
        assertFalse(BarcodeService.continuousScan);
        // Extra 0 switches the scanner off and releases the engine.
        send(new Intent("com.geenk.action.SCAN_SWITCH").putExtra("extra", 0));
        assertNull(BarCodeReader.getEngine());
    }

    @Test
    public void saveImageActionsSwitchTheLastImage() throws Exception {
        File path = new File(Environment.getExternalStorageDirectory(), "last.png");
        // The path lies under external storage and is passed as the PATH extra. After the next
        // decode, the image bytes given to decode must appear in that file unchanged.
        send(new Intent("priberix.decoder.SAVE_IMG").putExtra("ENABLE", true).putExtra("PATH", path.getPath()));
        assertEquals(1, BarCodeReader.getEngine().getNumParameter(905));
        send("priberix.decoder.SCAN");
        decode("imaged", new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(path.toPath()));

        // The second API's picture action with enable false turns image saving off again and
        // clears SoftwareReader.lastImageRequested.
        send(new Intent("com.geenk.action.GET_PICTURE").putExtra("enable", false));
        assertEquals(0, BarCodeReader.getEngine().getNumParameter(905));
        assertFalse(SoftwareReader.lastImageRequested);
        // The old file is removed first, so its absence after the decode shows that no new image
        // was saved.
        path.delete();
        send("priberix.decoder.SCAN");
        assertTrue(decode("plain", new byte[]{4}));
        assertFalse(path.exists());
    }

    @Test
    public void settingAndForwardingActionsActAsWritten() throws Exception {
        // This action carries its switch in an extra of the same name; false turns enable_scan_key
        // off.
        send(new Intent("android.intent.action.BARCODESCAN").putExtra("android.intent.action.BARCODESCAN", false));
        assertFalse(prefs().getBoolean("enable_scan_key", true));
        Intent update = started("barcodeservice.action.UPDATE_SETTINGS");
        assertEquals(BarcodeService.class.getName(),
                app.getPackageManager().resolveService(update, 0).serviceInfo.name);
        // Reaches the SoundPool inside the service's toneIndicator through ServiceTest.field, so
        // Robolectric's shadow can tell whether the scan-ok sound was played.
        SoundPool pool = (SoundPool) ServiceTest.field(ServiceTest.field(service.get(), "toneIndicator"), "soundPool");
        Intent[] signals = {new Intent("android.intent.action.BEEP").putExtra("android.intent.action.BEEP", true),
                new Intent("android.intent.action.BEEP").putExtra("android.intent.action.BEEP", false),
                new Intent("android.intent.action.VIBRATE").putExtra("android.intent.action.VIBRATE", true)};
        // For each signal the loop clears the played record, sends the signal, applies the
        // resulting settings reload by hand and scans once. The sound must play only when the BEEP
        // extra was true; the vibrate row has no BEEP extra, so no sound is expected for it.
        for (Intent signal : signals) {
            shadowOf(pool).clearPlayed();
            send(signal);
            service.get().onStartCommand(started("barcodeservice.action.UPDATE_SETTINGS"), 0, 1);
            send("android.intent.action.BARCODESTARTSCAN");
            assertTrue(decode("signalled", null));
            assertEquals(signal.getBooleanExtra("android.intent.action.BEEP", false), shadowOf(pool).wasResourcePlayed(R.raw.scanok));
        }
        // The vibrate signal leaves a 200 ms vibration on the shadow Vibrator after its scan.
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // The home-key and status-bar switch actions are forwarded as broadcasts under other
        // actions, carrying the same enable extra.
        send(new Intent("com.geenk.action.HOMEKEY_SWITCH_STATE").putExtra("enable", true));
        assertTrue(sent("com.yto.action.HOMEKEY_SWITCH_STATE").getBooleanExtra("enable", false));
        send(new Intent("com.geenk.action.STATUSBAR_SWITCH_STATE").putExtra("enable", true));
        assertTrue(sent("com.yto.action.STATUSBAR_SWITCH_STATE").getBooleanExtra("enable", false));
        // The service sets the clock from the datetime extra, and the assertion reads it back
        // through SystemClock.
        send(new Intent("com.geenk.action.SET_DATETIME").putExtra("datetime", 1_900_000_000_000L));
        assertEquals(1_900_000_000_000L, SystemClock.elapsedRealtime());
        // With no extras: enable reads as false and no time is set
        send("com.geenk.action.GET_PICTURE");
        send("com.geenk.action.SET_DATETIME");
        send("com.geenk.action.STATUSBAR_SWITCH_STATE");
        assertFalse(sent("com.yto.action.STATUSBAR_SWITCH_STATE").getBooleanExtra("enable", true));
        assertEquals(1_900_000_000_000L, SystemClock.elapsedRealtime());
    }

    @Test
    public void legacyServiceCommandsChangeTheScanState() throws Exception {
        ServiceController<legacyBarcodeService> legacy = Robolectric.buildService(legacyBarcodeService.class).create();
        // POWER=OFF releases the engine. A start with no KEY_ACTION turns it back on, and so does
        // POWER=ON after another OFF.
        command(legacy, "POWER=OFF");
        assertNull(BarCodeReader.getEngine());
        command(legacy, null);
        assertNotNull(BarCodeReader.getEngine());
        command(legacy, "POWER=OFF");
        command(legacy, "POWER=ON");
        assertNotNull(BarCodeReader.getEngine());

        // Commands are applied one per start, in order. The assertions below read the
        // BarcodeService statics, ConfigStore and the "configuration" preferences these commands
        // change.
        for (String c : new String[]{"SEP=TAB", "TONE=50", "EMULATOR_KEY=ON", "LED=ON", "GET_PICTURE"}) {
            command(legacy, c);
        }
        assertEquals(61, BarcodeService.separatorKeyCode);
        assertEquals(50, BarcodeService.toneDurationMs);
        assertEquals(2, BarcodeService.keyOutputMode);
        assertTrue(BarcodeService.ledIndicator);
        assertTrue(ConfigStore.lastDecodeImageEnabled);
        assertTrue(app.getSharedPreferences("configuration", 0).getBoolean("getLastDecodeImage", false));
        assertEquals(1, BarCodeReader.getEngine().getNumParameter(905));
        // Each setting is reversed here. ENCODE=GBK is added for the decode below, and RINGTONE's
        // value ends up in callerName.
        for (String c : new String[]{"SEP=STAR", "TONE=0", "EMULATOR_KEY=OFF", "LED=OFF", "NOT_GET_PICTURE", "ENCODE=GBK", "RINGTONE=chime"}) {
            command(legacy, c);
        }
        assertEquals("chime", BarcodeService.callerName);
        assertEquals(17, BarcodeService.separatorKeyCode);
        assertEquals(0, BarcodeService.toneDurationMs);
        assertEquals(0, BarcodeService.keyOutputMode);
        assertFalse(BarcodeService.ledIndicator);
        assertFalse(ConfigStore.lastDecodeImageEnabled);
        assertEquals(0, BarCodeReader.getEngine().getNumParameter(905));

        // DOWN starts a scan through the legacy service.
        command(legacy, "DOWN");
        // The two characters are encoded as GBK bytes and packed one byte per char through
        // ISO-8859-1, so the engine receives raw GBK. With ENCODE=GBK set, the service must decode
        // those bytes back into the same text.
        assertTrue(decode(new String("\u6761\u7801".getBytes("GBK"), StandardCharsets.ISO_8859_1), null));
        Intent result = sent("action_barcode_broadcast");
        assertEquals("\u6761\u7801", result.getStringExtra("key_barcode_string"));
        // The byte extra holds the text re-encoded in the default charset, not the GBK bytes the
        // engine gave.
        assertArrayEquals("\u6761\u7801".getBytes(), result.getByteArrayExtra("key_barcode"));
        // A second DOWN is followed by UP; after UP the engine refuses a decode.
        command(legacy, "DOWN");
        command(legacy, "UP");
        assertFalse(decode("up", null));
    }

    void command(ServiceController<legacyBarcodeService> legacy, String command) {
        // The legacy service is reached by its action within this package, the way an outside
        // client would call it. resolveService checks that the manifest maps this intent to
        // legacyBarcodeService.
        Intent intent = new Intent("com.hyipc.core.service.barcode.BarcodeService2D").setPackage(app.getPackageName());
        if (command != null) {
            intent.putExtra("KEY_ACTION", command);
        }
        assertEquals(legacyBarcodeService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // Cleared so that sent(), after a command, sees only the broadcasts caused by that
        // command.
        shadowOf(app).clearBroadcastIntents();
        // withIntent followed by startCommand calls onStartCommand directly with the intent, flags
        // 0 and start id 1.
        legacy.withIntent(intent).startCommand(0, 1);
    }
}
