/*
 * Robolectric tests of BarcodeService as a whole, covering start and destroy, the command intents
 * it takes in onStartCommand, decode output and the AIDL binder. Most tests call start() to create
 * the service and then call onStartCommand directly through cmd(). A scan is simulated by arming
 * the engine and calling decode on the object from BarCodeReader.getEngine. Settings are written
 * to the default SharedPreferences file, and a new value takes effect once UPDATE_SETTINGS is
 * handled or another command rereads it. Results are checked through recorded broadcasts, started
 * activities and services, and engine parameter values.
 */
package com.cyvavel.barcodeadmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Vibrator;

import org.robolectric.RuntimeEnvironment;

import com.cyvavel.barcodeadmin.entity.IScanSetting;
import com.cyvavel.barcodeadmin.reader.SoftwareReader;
import com.cyvavel.barcodeadmin.receiver.AlpsScanReceiver;
import com.cyvavel.barcodeadmin.receiver.DecoderReceiver;
import com.cyvavel.barcodeadmin.receiver.ScanBroadcastReceiver;
import com.cyvavel.barcodeadmin.receiver.UhfPortReceiver;
import com.cyvavel.barcodeadmin.receiver.UpdateCheckReceiver;
import com.cyvavel.barcodeadmin.service.BarcodeService;
import com.cyvavel.barcodeadmin.service.RegisterService;
import com.cyvavel.util.PrefsHelper;
import com.cyvavel.util.ShellUtil;
import com.zebra.adc.decoder.BarCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Action of the service's default result broadcast, which carries the code in the DATA extra.
     */
    private static final String RESULT = "barcodeservice.decoder.RESULT";
    private Application app;
    private ServiceController<BarcodeService> controller;
    private BarcodeService service;

    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Creating the service picks engine type 2 and saves it as decodeTypeI. A SCAN command then
     * arms the engine, and the decode becomes a RESULT broadcast.
     */
    @Test
    public void serviceOnTheImagingEngineTurnsADecodeIntoAResultBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<BarcodeService> controller = Robolectric.buildService(BarcodeService.class).create();
        BarcodeService service = controller.get();
        assertEquals(2, BarcodeService.decodeType);
        assertEquals(2, PrefsHelper.loadInt(app, "decodeTypeI", 0));

        service.onStartCommand(new Intent("barcodeservice.decoder.SCAN"), 0, 1);
        assertTrue(BarCodeReader.getEngine().decode(3, "4006381333931".getBytes(StandardCharsets.UTF_8), null));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertEquals("barcodeservice.decoder.RESULT", result.getAction());
        assertEquals("4006381333931", result.getStringExtra("DATA"));
        controller.destroy();
    }

    @Test
    public void serviceStartRegistersAndNotifiesAndDestroyUndoesIt() {
        // With mobilePhone on, start saves isSoft and sets engine parameter 716 to 1.
        prefs().edit().putBoolean("mobilePhone", true).apply();
        start();
        assertTrue(PrefsHelper.loadBoolean(app, "isSoft", false));
        assertEquals(1, engine().getNumParameter(716));
        // The foreground notification text names the engine model reported by the reader.
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertTrue(note.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("SE4710-LR000"));
        assertTrue(lastOf("rain.action.SERVICE_STATE").getBooleanExtra("serviceState", false));
        boolean registerService = false;
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            registerService |= started.getComponent() != null
                    && RegisterService.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(registerService);
        // The service registers these five singleton receivers on create, and destroy unregisters
        // each of them and writes enable_barcode_service false.
        List<BroadcastReceiver> ours = Arrays.asList(AlpsScanReceiver.getInstance(), DecoderReceiver.getInstance(),
                ScanBroadcastReceiver.getInstance(), UhfPortReceiver.getInstance(), UpdateCheckReceiver.getInstance());
        assertTrue(receivers().containsAll(ours));

        controller.destroy();
        for (BroadcastReceiver receiver : ours) {
            assertFalse(receivers().contains(receiver));
        }
        assertFalse(prefs().getBoolean("enable_barcode_service", true));
    }

    @Test
    public void serviceIntentsDriveTheEngineAndTheSettings() throws Exception {
        start();
        File image = new File(Environment.getExternalStorageDirectory(), "last.png");
        // With SAVE_IMG on, the image bytes passed to decode are written to PATH.
        cmd(new Intent("barcodeservice.decoder.SAVE_IMG").putExtra("ENABLE", true).putExtra("PATH", image.getPath()));
        cmd(new Intent("barcodeservice.decoder.SCAN"));
        assertTrue(engine().decode(3, "123".getBytes(StandardCharsets.UTF_8), new byte[]{1, 2}));
        assertEquals("123", lastOf(RESULT).getStringExtra("DATA"));
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(image.toPath()));

        // The GBK encoding is read only after UPDATE_SETTINGS, and then GBK bytes decode back into
        // the same string.
        prefs().edit().putString("data_encoding", "GBK").apply();
        cmd(new Intent("barcodeservice.action.UPDATE_SETTINGS"));
        cmd(new Intent("barcodeservice.decoder.SCAN"));
        assertTrue(engine().decode(3, "条码".getBytes("GBK"), null));
        assertEquals("条码", lastOf(RESULT).getStringExtra("DATA"));

        cmd(new Intent("barcodeservice.decoder.SCAN"));
        // STOP disarms the engine, so the next decode fails. A new SCAN then brings exactly one
        // broadcast, the result.
        cmd(new Intent("barcodeservice.decoder.STOP"));
        assertFalse(decode("124"));
        int sent = shadowOf(app).getBroadcastIntents().size();
        cmd(new Intent("barcodeservice.decoder.SCAN"));
        assertTrue(decode("125"));
        assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("125", lastOf(RESULT).getStringExtra("DATA"));

        prefs().edit().putString("output_key_mode", "1").putString("output_separator", "DOT").apply();
        cmd(new Intent("barcodeservice.action.UPDATE_SETTINGS"));
        // OPEN resets output_key_mode to "0" and sets BarcodeApplication.locked. The last
        // broadcast is therefore the RESULT with DATA, not a typed SETTEXT.
        cmd(new Intent("barcodeservice.decoder.OPEN"));
        assertEquals("0", prefs().getString("output_key_mode", null));
        assertTrue(BarcodeApplication.locked);
        cmd(new Intent("barcodeservice.decoder.SCAN"));
        assertTrue(decode("126"));
        assertEquals("126", lastOf(null).getStringExtra("DATA")); // not typed as well

        Bundle params = new Bundle();
        params.putBoolean("repeat", true);
        params.putBoolean("vibrator", true);
        params.putInt("lightIntensity", 6);
        params.putInt("laserOnTime", 4);
        params.putString("tone", "ROCKET");
        // Bundle keys go to preferences: repeat to enable_continues_scanT, vibrator to
        // enable_indicator_vibrator, tone to enable_indicator_toneT, and laserOnTime is stored as
        // the string "4". On the engine, lightIntensity 6 reaches parameter 764 and laserOnTime 4
        // reaches parameter 136 as 40.
        cmd(new Intent("barcodeservice.decoder.PARAMS_SETTING").putExtra("settingParams", params));
        assertEquals("ROCKET", prefs().getString("enable_indicator_toneT", null));
        assertEquals("DOT", prefs().getString("output_separator", null)); // the intent sets none
        assertTrue(prefs().getBoolean("enable_continues_scanT", false));
        assertTrue(prefs().getBoolean("enable_indicator_vibrator", false));
        assertEquals(6, prefs().getInt("lightIntensity", 0));
        assertEquals("4", prefs().getString("laserOnTime", null));
        assertEquals(6, engine().getNumParameter(764));
        assertEquals(40, engine().getNumParameter(136));
        params.putBoolean("vibrator", false);
        // GEENK_SETTING takes the same bundle keys as PARAMS_SETTING.
        cmd(new Intent("barcodeservice.decoder.GEENK_SETTING").putExtra("settingParams", params));
        assertFalse(prefs().getBoolean("enable_indicator_vibrator", true));

        // FACTORY resets parameter 305 to 0, yet parameter 764 keeps the light level 6 set above.
        cmd(new Intent("barcodeservice.action.FACTORY"));
        assertEquals(0, engine().getNumParameter(305));
        assertEquals(6, engine().getNumParameter(764));
        // CLOSE releases the engine, so getEngine returns null.
        cmd(new Intent("barcodeservice.decoder.CLOSE"));
        assertNull(BarCodeReader.getEngine());
        controller.destroy();
    }

    @Test
    public void decodeIsTypedSignalledAndContinuousScanRearmsForTheSameCaller() throws Exception {
        // Output mode "1" types each result through a SETTEXT broadcast with TAB added. Auto
        // commit adds keycode 66, which is KEYCODE_ENTER. Vibration and the ROCKET tone are on,
        // and continuous scan re-arms 300 ms after a decode.
        prefs().edit().putString("output_key_mode", "1").putString("output_separator", "TAB")
                .putBoolean("enable_auto_commit", true).putBoolean("enable_indicator_vibrator", true)
                .putString("enable_indicator_toneT", "ROCKET").putBoolean("enable_continues_scanT", true)
                .putString("continueInterval", "300").apply();
        start();
        // The scan is asked for with the priberix action, and idling delivers the broadcast.
        app.sendBroadcast(new Intent("priberix.decoder.SCAN"));
        ShadowLooper.idleMainLooper();
        assertTrue(decode("A"));
        Intent key = lastOf("com.android.input.SETTEXT");
        assertEquals("A\t", key.getStringExtra("text"));
        assertEquals(66, key.getIntExtra("keycode", 0));
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Reads the private toneIndicator field and then its soundPool, to check that the scanok
        // sound was played.
        SoundPool pool = (SoundPool) field(field(service, "toneIndicator"), "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.scanok));

        // Continuous scan does not re-arm at once. Only after the 300 ms interval does the next
        // decode succeed, and its result goes to priberix.decoder.RESULT because that caller
        // started the scan.
        assertFalse(decode("B"));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(decode("B"));
        assertEquals("B", lastOf("priberix.decoder.RESULT").getStringExtra("DATA"));
        controller.destroy();
    }

    @Test
    public void separatorsAndLinkCodes() {
        prefs().edit().putString("output_key_mode", "1").apply();
        start();
        // Each separator name maps to its text: NULL adds nothing, DOT adds "." and STAR adds "*".
        // Auto commit is off, so no keycode extra is added.
        for (String[] separator : new String[][]{{"NULL", ""}, {"DOT", "."}, {"STAR", "*"}}) {
            prefs().edit().putString("output_separator", separator[0]).apply();
            cmd(new Intent("barcodeservice.action.UPDATE_SETTINGS"));
            cmd(new Intent("barcodeservice.decoder.SCAN"));
            assertTrue(decode("7"));
            Intent key = lastOf("com.android.input.SETTEXT");
            assertEquals("7" + separator[1], key.getStringExtra("text"));
            assertFalse(key.hasExtra("keycode"));
        }
        int sent = shadowOf(app).getBroadcastIntents().size();
        cmd(new Intent("barcodeservice.decoder.SCAN"));
        assertTrue(decode("priberix://app?id=1"));
        // A code in the priberix scheme opens the appstore action, and an http code opens the
        // browser activity. Neither sends a broadcast, so the count stays the same.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("appstore.intent.action.OPEN", store.getAction());
        assertEquals("priberix://app?id=1", store.getDataString());
        cmd(new Intent("barcodeservice.decoder.SCAN"));
        assertTrue(decode("http://shortlink.example/x"));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.browser.BrowserActivity", web.getComponent().getClassName());
        assertEquals("http://shortlink.example/x", web.getDataString());
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
        controller.destroy();
    }

    @Test
    public void binderApiOverParcels() throws Exception {
        start();
        IBinder binder = service.onBind(new Intent("com.cyvavel.barcodeadmin.IScanAIDL"));
        List<String> results = new ArrayList<>();
        IScanCallBack.ScanCallBackStub callback = new IScanCallBack.ScanCallBackStub() {
            public IBinder asBinder() {
                return this;
            }

            public void onResultCode(int resultCode) {
            }

            public void onResult(String barcode) {
                results.add(barcode);
            }
        };
        // Every call goes through transact with the interface token, the way a remote client
        // would. resetState arms the engine, and the decode reaches both the callback and the
        // RESULT broadcast.
        call(binder, IScanAIDL.ScanAidlStub.TRANSACTION_registerCallback, p -> p.writeStrongBinder(callback));
        call(binder, IScanAIDL.ScanAidlStub.TRANSACTION_resetState, null);
        assertTrue(decode("R1"));
        assertEquals(Arrays.asList("R1"), results);
        assertEquals("R1", lastOf(RESULT).getStringExtra("DATA"));
        // reloadSettings disarms the engine, so R2 is not decoded.
        call(binder, IScanAIDL.ScanAidlStub.TRANSACTION_reloadSettings, null);
        assertFalse(decode("R2"));
        // stopScan releases the engine and startScan reopens it; getCodeType then reports 201.
        call(binder, IScanAIDL.ScanAidlStub.TRANSACTION_stopScan, null);
        assertNull(BarCodeReader.getEngine());
        call(binder, IScanAIDL.ScanAidlStub.TRANSACTION_startScan, null);
        assertNotNull(BarCodeReader.getEngine());
        assertEquals(201, call(binder, IScanAIDL.ScanAidlStub.TRANSACTION_getCodeType, null).readInt());

        // On the service side keyOutputMode 1 becomes output_key_mode "1", encode 1 becomes GBK
        // and tone 2 becomes DIDI. Light level 5 also reaches engine parameter 764.
        IScanSetting setting = new IScanSetting();
        setting.keyOutputMode = 1;
        setting.encode = 1;
        setting.tone = 2;
        setting.lightLevel = 5;
        setting.laserOnTime = 4;
        for (int suffix : new int[]{0, 1}) { // Enter, then Tab
            setting.suffixConfig = new int[]{suffix, 1};
            call(binder, IScanAIDL.ScanAidlStub.TRANSACTION_applySettings, p -> {
                // The leading 1 marks a non-null parcelable, as AIDL-generated code writes before
                // the object's fields.
                p.writeInt(1);
                setting.writeToParcel(p, 0);
            });
        }
        assertEquals("1", prefs().getString("output_key_mode", null));
        assertEquals("GBK", prefs().getString("data_encoding", null));
        assertEquals("DIDI", prefs().getString("enable_indicator_toneT", null));
        assertEquals(5, prefs().getInt("lightIntensity", 0));
        assertEquals("4", prefs().getString("laserOnTime", null));
        assertEquals(5, engine().getNumParameter(764));
        cmd(new Intent("barcodeservice.action.UPDATE_SETTINGS")); // the Tab suffix outlives a reload
        // callback 0: the result reaches only the registered callback, not the RESULT broadcast
        int sent = shadowOf(app).getBroadcastIntents().size();
        call(binder, IScanAIDL.ScanAidlStub.TRANSACTION_resetState, null);
        // The result goes to the callback and is typed as "R3" plus a tab, the last suffix
        // applied, with no keycode. The only new broadcast is that SETTEXT.
        assertTrue(decode("R3"));
        assertEquals(Arrays.asList("R1", "R3"), results);
        assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("com.android.input.SETTEXT", lastOf(null).getAction());
        assertEquals("R3\t", lastOf(null).getStringExtra("text"));
        assertFalse(lastOf(null).hasExtra("keycode"));

        Parcel wrong = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // A wrong interface token makes the stub write a SecurityException into the reply, and
        // readException throws it.
        wrong.writeInterfaceToken("com.cyvavel.barcodeadmin.IOther");
        binder.transact(IScanAIDL.ScanAidlStub.TRANSACTION_startScan, wrong, reply, 0);
        assertThrows(SecurityException.class, reply::readException);
        controller.destroy();
    }

    @Test
    public void shellOutputLongerThanThePipeHoldsIsRead() throws Exception {
        // Runs on its own thread with a 20 s limit, so a command that blocks on a full pipe fails
        // the test instead of hanging it.
        FutureTask<ShellUtil.Result> run = new FutureTask<>(() -> ShellUtil.runCommand("seq 1 20000", false));
        new Thread(run).start();
        ShellUtil.Result result = run.get(20, TimeUnit.SECONDS);
        assertEquals(0, result.exitCode);
        // The output holds the lines with no separator, so the last two numbers, 19999 and 20000,
        // read "1999920000".
        assertTrue(result.output.endsWith("1999920000"));
    }

    @Test
    public void imagingEngineTakesPrefsMergesSegmentsAndReopensOnError100() {
        // Both an empty and a null model make open return false and leave no engine.
        for (String model : new String[]{"", null}) { // an engine that reports no model fails to open
            BarCodeReader.model = model;
            assertFalse(new SoftwareReader(app).open());
            assertNull(engine());
        }
        BarCodeReader.model = "SE4710-LR000";
        // These preferences are read when the engine opens; the parameter checks below show HanXin
        // on, QRcode off and light level 2.
        prefs().edit().putBoolean("enable_HanXin", true).putBoolean("enable_QRcode", false)
                .putInt("lightIntensity", 2).apply();
        start();
        BarCodeReader first = engine();
        assertEquals(1, first.getNumParameter(1167));
        assertEquals(0, first.getNumParameter(293));
        assertEquals(1, first.getNumParameter(3));
        assertEquals(2, first.getNumParameter(764));

        // handsfree takes effect after UPDATE_SETTINGS and sets parameter 138 to 7.
        prefs().edit().putBoolean("handsfree", true).apply();
        cmd(new Intent("barcodeservice.action.UPDATE_SETTINGS"));
        assertEquals(7, first.getNumParameter(138));
        // Symbology 153 carries its data in segments, which the service joins into one result,
        // "abcde".
        assertTrue(first.decode(153, new byte[]{3, 2, 0, 0, 3, 'a', 'b', 'c', 0, 0, 2, 'd', 'e'}, null));
        assertEquals("abcde", lastOf(RESULT).getStringExtra("DATA"));
        // Handsfree keeps the engine armed, so a further decode succeeds without a new SCAN.
        assertTrue(decode("x"));

        // Error 100 makes the service reopen the engine. The new instance carries the same
        // preference-driven parameters and scans normally after SCAN.
        first.fail(100);
        BarCodeReader reopened = engine();
        assertNotNull(reopened);
        assertNotSame(first, reopened);
        assertEquals(1, reopened.getNumParameter(1167));
        cmd(new Intent("barcodeservice.decoder.SCAN"));
        assertTrue(decode("y"));
        assertEquals("y", lastOf(RESULT).getStringExtra("DATA"));
        controller.destroy();
    }

    /**
     * Sets both fields that cmd, the assertions and controller.destroy rely on; call it before any
     * of them.
     */
    private void start() {
        controller = Robolectric.buildService(BarcodeService.class).create();
        service = controller.get();
    }

    /**
     * Calls onStartCommand directly with startId 1, so the command is handled before cmd returns.
     */
    private void cmd(Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.cyvavel.barcodeadmin_preferences", Context.MODE_PRIVATE);
    }

    private static BarCodeReader engine() {
        return BarCodeReader.getEngine();
    }

    /**
     * Decodes as symbology 3 with UTF-8 bytes and no image, and returns false when the engine is
     * not armed.
     */
    private static boolean decode(String code) {
        return engine().decode(3, code.getBytes(StandardCharsets.UTF_8), null);
    }

    /** The last broadcast with this action (any action for null). */
    private Intent lastOf(String action) {
        // Searches from the newest broadcast backwards so the latest match wins, and throws
        // AssertionError naming the action when none matches.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action == null || action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    private List<BroadcastReceiver> receivers() {
        List<BroadcastReceiver> list = new ArrayList<>();
        // Collects the receivers registered on the application, so tests can check registration
        // and unregistration by identity.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            list.add(wrapper.getBroadcastReceiver());
        }
        return list;
    }

    /**
     * Writes the interface token the stub checks before any arguments. readException rethrows an
     * exception the stub wrote; otherwise the reply is returned positioned at the result.
     */
    private static Parcel call(IBinder binder, int code, Consumer<Parcel> args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.cyvavel.barcodeadmin.IScanAIDL");
        if (args != null) {
            args.accept(data);
        }
        binder.transact(code, data, reply, 0);
        reply.readException();
        return reply;
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
