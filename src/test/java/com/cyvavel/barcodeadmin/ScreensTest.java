/*
 * Robolectric tests of the settings screens: the factory reset dialog, the version-row screen lock
 * and MainActivity's password dialog, the About screen's engine details, and the symbology
 * checkbox list. Each screen is opened as an activity whose first fragment is a
 * PreferenceFragment. The helpers click a preference and then idle the main looper, so dialogs and
 * posted work run before the assertions. Outcomes are read from broadcasts, started services,
 * engine parameters via BarCodeReader.getEngine, and static fields in BarcodeService and
 * Constants, which TestState.reset clears before each test.
 */
package com.cyvavel.barcodeadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import com.cyvavel.barcodeadmin.service.BarcodeService;
import com.cyvavel.util.Constants;
import com.cyvavel.util.PrefsHelper;
import com.zebra.adc.decoder.BarCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Factory reset, screen lock, about and symbologies. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;

    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Points the intent at the activity class and runs setup, which takes the activity through
     * create, start and resume. It assumes the first fragment is the PreferenceFragment; any other
     * fragment makes the cast fail.
     */
    PreferenceFragment open(Class<? extends Activity> type, Intent intent) {
        Activity activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /**
     * Idling the main looper lets click handlers finish and dialogs or toasts appear before the
     * caller asserts.
     */
    static void click(PreferenceFragment f, String key) {
        f.findPreference(key).performClick(f.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /**
     * String.valueOf turns a missing summary into the text "null", so a comparison fails instead
     * of throwing.
     */
    static String summary(PreferenceFragment f, String key) {
        return String.valueOf(f.findPreference(key).getSummary());
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been broadcast yet.
     */
    Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void factoryResetTellsTheServiceAndShowsTheDefaultsAgain() {
        // One service serves both passes of the loop below, first engine type 2 and then type 1.
        BarcodeService service = Robolectric.buildService(BarcodeService.class).create().get();
        for (int type = 2; type >= 1; type--) {
            // The engine parameter is set to a non-default value on each pass, so reading 0 after
            // the factory intent shows the reset reached the engine.
            BarCodeReader.getEngine().setParameter(0x125, 7);
            PreferenceFragment f = SettingsTest.open(app, "PE900", type);
            SettingsTest.type(f, "continueInterval", "300");
            SettingsTest.pick(f, "data_encoding", 1);
            SettingsTest.pick(f, "laserOnTime", 4);
            SettingsTest.pick(f, "enable_indicator_toneT", 2);
            // Editing the settings started the service with an intent. That intent is passed by
            // hand to onStartCommand, which loads the picked encoding, index 1, as GBK.
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            assertEquals("GBK", BarcodeService.dataEncoding);
            // Cleared so that the next started service after the dialog is the factory intent
            // itself.
            shadowOf(app).clearStartedServices();

            click(f, "factory");
            // Clicking "factory" only opens a confirmation dialog; the reset happens on its
            // positive button.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent factory = shadowOf(app).getNextStartedService();
            assertEquals("barcodeservice.action.FACTORY", factory.getAction());
            assertEquals(app.getPackageName(), factory.getPackage());
            // Along with the explicit, package-bound factory intent, the reset sends a media
            // button broadcast.
            assertEquals(Intent.ACTION_MEDIA_BUTTON, lastBroadcast().getAction());
            assertEquals("Interval (ms): 150", summary(f, "continueInterval"));
            assertEquals("UTF-8", summary(f, "data_encoding"));
            // The default laser on time depends on the engine type: 3 s for type 1 and 10 s for
            // type 2.
            assertEquals("Laser on time (s): " + (type == 1 ? 3 : 10), summary(f, "laserOnTime"));
            assertEquals("NONE", summary(f, "enable_indicator_toneT"));
            assertEquals("Volume: 10", summary(f, "volume"));
            // Left at 1 so the next symbology list shows the type's defaults; the last test checks
            // how that flag is consumed.
            assertEquals(1, Constants.codeDefaultsPending);

            // The screen reset only the preferences. The engine parameter and
            // BarcodeService.dataEncoding change only when the service handles the factory intent,
            // which reports UTF8 while the summary shows UTF-8.
            service.onStartCommand(factory, 0, 1);
            assertEquals(0, BarCodeReader.getEngine().getNumParameter(0x125));
            assertEquals("UTF8", BarcodeService.dataEncoding);
        }

        // Uses a model whose screen has an F4 scan key, to check that model-specific key boxes are
        // also cleared.
        PreferenceFragment f = SettingsTest.open(app, "PD805S", 2); // each model's scan keys reset too
        CheckBoxPreference f4 = (CheckBoxPreference) f.findPreference("enable_scan_key_f4");
        f4.setChecked(true);
        click(f, "factory");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(f4.isChecked());
    }

    @Test
    public void fiveClicksOnTheVersionRowLockTheSettingsScreen() {
        PreferenceFragment about = open(ScanAboutActivity.class, new Intent());
        // Four taps leave the screen unlocked and the fifth sets Constants.settingsLocked; a sixth
        // tap only shows a toast.
        for (int i = 0; i < 4; i++) {
            click(about, "scan_version");
        }
        assertFalse(Constants.settingsLocked);
        click(about, "scan_version");
        assertTrue(Constants.settingsLocked);
        click(about, "scan_version");
        assertEquals("已经开启界面锁模式", ShadowToast.getTextOfLatestToast());

        // With settingsLocked set, MainActivity opens the password dialog as soon as it starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup().get();
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        EditText input = lock.findViewById(R.id.et_lock);
        // Empty input gives the password_empty toast and a wrong password gives password_error,
        // and the dialog stays open for both. The next input closes it without finishing the
        // activity.
        lock.findViewById(R.id.bt_yes).performClick();
        assertEquals(app.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        input.setText("123456");
        lock.findViewById(R.id.bt_yes).performClick();
        assertEquals(app.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isShowing());
        input.setText("222222");
        lock.findViewById(R.id.bt_yes).performClick();
        assertFalse(lock.isShowing());
        assertFalse(main.isFinishing());

        // The lock still holds for a new MainActivity, and cancel finishes that activity.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_cancel).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndEngineAndTheEnginePropertiesDialog() throws Exception {
        // Before any service has been created the engine row shows "Unknown".
        assertEquals("Unknown", summary(open(ScanAboutActivity.class, new Intent()), "scan_engine"));

        Robolectric.buildService(BarcodeService.class).create();
        PreferenceFragment about = open(ScanAboutActivity.class, new Intent());
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                summary(about, "scan_version"));
        assertEquals(BarCodeReader.model, summary(about, "scan_engine"));
        // Clicking the engine row opens a dialog whose message includes the model after "Model:"
        // and a tab.
        click(about, "scan_engine");
        AlertDialog properties = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Engine Properties", shadowOf(properties).getTitle().toString());
        assertTrue(shadowOf(properties).getMessage().toString().contains("Model:\t" + BarCodeReader.model));
    }

    @Test
    public void symbologyBoxesSetTheEngineAndFactoryDefaultsApplyOnce() {
        Robolectric.buildService(BarcodeService.class).create();
        BarCodeReader engine = BarCodeReader.getEngine();
        // The decodeType extra chooses the list: type 2 has no Discrete2_5 box, while type 1 below
        // has it and has no QRcode box.
        Intent codes2 = new Intent().putExtra("decodeType", 2);
        PreferenceFragment codes = open(SupCodeActivity.class, codes2);
        assertNull(codes.findPreference("enable_Discrete2_5"));
        assertEquals(1, engine.getNumParameter(0x125));
        click(codes, "enable_QRcode");
        // A box click broadcasts an intent whose action is the box key, with STATE holding the new
        // value, and sets the engine parameter from 1 to 0.
        assertEquals("enable_QRcode", lastBroadcast().getAction());
        assertFalse(lastBroadcast().getBooleanExtra("STATE", true));
        assertEquals(0, engine.getNumParameter(0x125));

        // Select-all toggles: the first click checks every box and enables all code types on the
        // engine, and the second clears them. Each click sends exactly one broadcast.
        for (boolean all : new boolean[] {true, false}) {
            int before = shadowOf(app).getBroadcastIntents().size();
            click(codes, "select_all_code");
            assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
            assertEquals("select_all_code", lastBroadcast().getAction());
            assertEquals(all, engine.isAllCodeTypesEnabled());
            PreferenceScreen screen = codes.getPreferenceScreen();
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference p = screen.getPreference(i);
                if (p instanceof CheckBoxPreference) {
                    assertEquals(p.getKey(), all, ((CheckBoxPreference) p).isChecked());
                }
            }
        }

        // A factory reset leaves Constants.codeDefaultsPending at 1: the next list shows the type's defaults.
        Constants.codeDefaultsPending = 1;
        codes = open(SupCodeActivity.class, codes2);
        // Opening the list consumes the flag and shows the type's defaults, QRcode on and HanXin
        // off.
        assertEquals(0, Constants.codeDefaultsPending);
        assertTrue(((CheckBoxPreference) codes.findPreference("enable_QRcode")).isChecked());
        assertFalse(((CheckBoxPreference) codes.findPreference("enable_HanXin")).isChecked());
        click(codes, "enable_QRcode");
        // With the flag back at 0, a reopened list keeps the user's change instead of the
        // defaults.
        codes = open(SupCodeActivity.class, codes2);
        assertFalse(((CheckBoxPreference) codes.findPreference("enable_QRcode")).isChecked());

        // Both the saved decodeTypeI and the extra are set to 1 before the type 1 list is opened.
        PrefsHelper.saveInt(app, "decodeTypeI", 1);
        codes = open(SupCodeActivity.class, new Intent().putExtra("decodeType", 1));
        assertNotNull(codes.findPreference("enable_Discrete2_5"));
        assertNull(codes.findPreference("enable_QRcode"));
    }
}
