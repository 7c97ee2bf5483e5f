/*
 * Drives MainActivity's preference screen under Robolectric the way a user would, and checks what
 * each change does to the screen and to BarcodeService. Each test first calls open, which sets the
 * device model and the saved decode type before the activity is built. It then finds rows with p,
 * taps switches with click and answers list and edit dialogs with pick and type. Each accepted
 * change starts the service with an update intent. The shadow application queues those intents, so
 * tests either clear the queue or pop one with deliverUpdate and hand it straight to a
 * BarcodeService instance, whose static fields then show what it reread.
 */
package com.cyvavel.barcodeadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.cyvavel.barcodeadmin.service.BarcodeService;
import com.cyvavel.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen (MainActivity) and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    /**
     * Set by each test from open; p, click and checked all read it, so it must be assigned before
     * any of them is used.
     */
    private PreferenceFragment f;

    /**
     * Static state survives from one test to the next in the same JVM, so it is put back before
     * the test touches the app.
     */
    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** MainActivity as MainActivity's callers open it, on a device model with a decode type. */
    static PreferenceFragment open(Application app, String model, int decodeType) {
        // These are set before the activity is built, because setup() runs create, start and
        // resume and the screen's rows are chosen while that runs; changing them later would not
        // alter a screen already built.
        ShadowBuild.setModel(model);
        PrefsHelper.saveInt(app, "decodeTypeI", decodeType);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup().get();
        // Opening the screen may start services of its own; clearing the queue means the next
        // getNextStartedService sees only what the test itself caused.
        shadowOf(app).clearStartedServices();
        // The preference fragment is the first fragment the activity's fragment manager holds.
        return (PreferenceFragment) main.getFragmentManager().getFragments().get(0);
    }

    Preference p(String key) {
        return f.findPreference(key);
    }

    void click(String key) {
        // performClick on a preference toggles a two-state row and runs its change listener, as a
        // tap would.
        p(key).performClick(f.getPreferenceScreen());
    }

    /** The user picks entry {@code index} of a list's dialog. */
    static void pick(PreferenceFragment f, String key, int index) {
        ListPreference list = (ListPreference) f.findPreference(key);
        list.performClick(f.getPreferenceScreen());
        // The list dialog is shown through the main looper, so it is idled before the dialog is
        // read, and again after the item click so that the change listener and summary update have
        // run.
        ShadowLooper.idleMainLooper();
        shadowOf((AlertDialog) list.getDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    /** The user types {@code text} into the edit dialog and confirms. */
    static void type(PreferenceFragment f, String key, String text) {
        EditTextPreference edit = (EditTextPreference) f.findPreference(key);
        edit.performClick(f.getPreferenceScreen());
        // The text only counts once the positive button is pressed, which runs the preference's
        // change handling; typing alone saves nothing.
        edit.getEditText().setText(text);
        ((AlertDialog) edit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    boolean checked(String key) {
        return ((TwoStatePreference) p(key)).isChecked();
    }

    /** The settings update the screen sent, delivered to the service as Android would. */
    void deliverUpdate(BarcodeService service) {
        // Pops the oldest queued service start; if the screen sent none, this is null and the next
        // line throws, so each change must be delivered before the next one is made.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("barcodeservice.action.UPDATE_SETTINGS", sent.getAction());
        assertEquals(app.getPackageName(), sent.getPackage());
        // onStartCommand is called directly instead of going through Android's delivery; the flags
        // and start id are not checked here.
        service.onStartCommand(sent, 0, 1);
    }

    @Test
    public void screenShowsTheModelsKeysAndTheDecodeTypesRows() {
        // The title ends with the app's version. The same screen, built three times, shows that
        // the scan-key rows follow the model, and that the hands-free, mobile phone and light
        // intensity rows appear here only with RD2000 and decode type 2.
        f = open(app, "PE900", 1);
        assertTrue(f.getActivity().getTitle().toString().endsWith("V-" + LaunchTest.versionOf(app)));
        for (String key : new String[] {"enable_scan_key_shot", "enable_scan_key_side_right_up",
                "enable_scan_key_side_right_down", "enable_scan_key_side_left"}) {
            assertNotNull(key, p(key));
        }
        assertNull(p("enable_scan_key_trigger"));
        assertNull(p("handsfree"));
        assertNull(p("lightIntensity"));

        f = open(app, "RD2000", 2);
        assertNotNull(p("enable_scan_key_trigger"));
        assertNull(p("enable_scan_key_shot"));
        assertNotNull(p("handsfree"));
        assertNotNull(p("mobilePhone"));
        assertEquals("10", p("lightIntensity").getSummary());

        f = open(app, "XY-1", 1);
        assertNotNull(p("enable_scan_key_scan"));
        assertNull(p("enable_scan_key_trigger"));
        assertNull(p("enable_scan_key_shot"));
        assertEquals("Volume: 10", p("volume").getSummary());
    }

    @Test
    public void aChangeUpdatesItsSummaryAndTheServiceRereadsIt() {
        BarcodeService service = Robolectric.buildService(BarcodeService.class).create().get();
        // Reads back whatever decode type was saved, defaulting to 0, so the screen opens with the
        // stored type.
        f = open(app, "PE900", PrefsHelper.loadInt(app, "decodeTypeI", 0));

        // Entry 1 of the encoding list is GBK. The summary follows the choice at once, but the
        // service's static field changes only after the update intent is delivered.
        pick(f, "data_encoding", 1);
        assertEquals("GBK", p("data_encoding").getSummary());
        deliverUpdate(service);
        assertEquals("GBK", BarcodeService.dataEncoding);

        // Entry 2 of the output mode list shows as Keystrokes and reaches the service as mode 2.
        pick(f, "output_key_mode", 2);
        assertEquals("Keystrokes", p("output_key_mode").getSummary());
        deliverUpdate(service);
        assertEquals(2, BarcodeService.keyOutputMode);

        click("enable_indicator_led");
        assertTrue(checked("enable_indicator_led"));
        deliverUpdate(service);
        assertTrue(BarcodeService.ledIndicator);

        // A number becomes the summary after the scan_interval text, while text that does not
        // parse, such as abc, leaves the interval_error text as the summary.
        type(f, "continueInterval", "300");
        assertEquals(app.getString(R.string.scan_interval) + "300", p("continueInterval").getSummary());
        type(f, "continueInterval", "abc");
        assertEquals(app.getString(R.string.interval_error), p("continueInterval").getSummary());
    }

    @Test
    public void serviceSwitchStopsAndStartsTheServiceAndFollowsItsState() {
        f = open(app, "PE900", 1);
        // The service switch starts checked. Turning it off stops BarcodeService by its component,
        // disables the scan key row and sends no update intent.
        click("enable_barcode_service");
        assertFalse(checked("enable_barcode_service"));
        assertFalse(p("enable_scan_key").isEnabled());
        assertEquals(BarcodeService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // The service, once created, announces itself on rain.action.SERVICE_STATE.
        Robolectric.buildService(BarcodeService.class).create();
        // Idling delivers the service's state broadcast to the screen. Anything started meanwhile
        // is cleared so it is not taken for something the screen sent.
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearStartedServices();
        assertTrue(checked("enable_barcode_service"));
        assertTrue(p("enable_scan_key").isEnabled());
        // A serviceState of false unchecks the switch without any tap, so the switch follows the
        // service's reported state and not only the user's clicks.
        app.sendBroadcast(new Intent("rain.action.SERVICE_STATE").putExtra("serviceState", false));
        ShadowLooper.idleMainLooper();
        assertFalse(checked("enable_barcode_service"));

        click("enable_barcode_service");
        assertTrue(checked("enable_barcode_service"));
        assertEquals(BarcodeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void softModeKeepsHandsFreeApartFromScanKeyAndContinuousScan() {
        // With decode type 2, PE900 shows the hands-free row, which it lacks with type 1.
        f = open(app, "PE900", 2);
        click("handsfree");
        assertTrue(checked("handsfree"));
        // The first scan-key click clears and disables hands-free, and the second enables it
        // again.
        click("enable_scan_key");
        assertFalse(checked("handsfree"));
        assertFalse(p("handsfree").isEnabled());
        click("enable_scan_key");
        assertTrue(p("handsfree").isEnabled());

        // Hands-free and continuous scan exclude each other: checking either one unchecks the
        // other.
        click("enable_continues_scanT");
        assertTrue(checked("enable_continues_scanT"));
        click("handsfree");
        assertTrue(checked("handsfree"));
        assertFalse(checked("enable_continues_scanT"));
        click("enable_continues_scanT");
        assertFalse(checked("handsfree"));

        // Hands-free is checked again, then the service switch, which starts checked, is turned
        // off; that clears hands-free too.
        click("handsfree");
        click("enable_barcode_service");
        assertFalse(checked("handsfree"));
    }

    @Test
    public void whileLockedASwitchChangeIsRefusedWithAWarning() {
        f = open(app, "PE900", 1);
        // The scan key is changed while unlocked and its update is cleared, so only what happens
        // after locking is checked.
        click("enable_scan_key");
        shadowOf(app).clearStartedServices();
        // While locked, a tapped switch keeps its old state, the other switches stay as they were,
        // the warning_message dialog is shown and no update intent goes out.
        BarcodeApplication.locked = true;
        click("enable_indicator_led");
        assertFalse(checked("enable_indicator_led"));
        assertFalse(checked("enable_scan_key"));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.warning_message),
                shadowOf(warning).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
