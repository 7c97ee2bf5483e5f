/*
 * Runs BarcodeService end to end under Robolectric with BarCodeReader.present set to false, so the
 * imaging engine cannot open and the service must fall back to the serial one. PE900's bcr_config
 * entry is /dev/ttyMT1, and the EngineLine on that path answers as the engine. The single test
 * walks a fixed order: service creation and the revision request sent twice, the revision reply
 * whose model ScanAboutActivity shows, scans that come back as RESULT broadcasts, preference and
 * broadcast changes that become parameter frames, and finally factory reset and settings update.
 * The waits poll the main looper in 10 ms steps for about 5 s.
 */
package com.cyvavel.hardware;

import static com.cyvavel.hardware.EngineLine.bytes;
import static com.cyvavel.hardware.EngineLine.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.cyvavel.barcodeadmin.ScanAboutActivity;
import com.cyvavel.barcodeadmin.SupCodeActivity;
import com.cyvavel.barcodeadmin.TestState;
import com.cyvavel.barcodeadmin.service.BarcodeService;
import com.cyvavel.util.PrefsHelper;
import com.zebra.adc.decoder.BarCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The scan service on the serial engine, as a device without an imaging engine runs it: the
 * model's bcr_config device is linked to one end of a pty pair and the test is the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialEngineTest {
    private EngineLine engine;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        // Seeds the static laserOnTime with 3 before the service exists; later the test raises it
        // to 5 through preferences.
        TestState.setStatic(BarcodeService.class, "laserOnTime", 3);
        BarCodeReader.present = false;
        ShadowBuild.setModel("PE900");
        // The path must match PE900's bcr_config entry (/dev/ttyMT1, as FrameTest checks), or the
        // service would open another device and the line would hear nothing.
        engine = new EngineLine("/dev/ttyMT1");
    }

    @After
    public void tearDown() throws Exception {
        // The decoder is a static field, so it is closed here, before the line it talks to; it can
        // be null when no decoder was set.
        if (BarcodeService.hardwareDecoder != null) {
            BarcodeService.hardwareDecoder.close();
        }
        engine.close();
    }

    @Test
    public void serviceFallsBackToTheSerialEngineAndScansThroughIt() throws Exception {
        ServiceController<BarcodeService> controller = Robolectric.buildService(BarcodeService.class).create();
        BarcodeService service = controller.get();
        // 1 is the decode type the fallback leaves, and it is also persisted under decodeTypeI.
        assertEquals(1, BarcodeService.decodeType);
        assertEquals(1, PrefsHelper.loadInt(app, "decodeTypeI", 0));
        assertSame(BarcodeService.hardwareDecoder, BarcodeService.decoder);
        engine.expectCommand(bytes(0x04, 0xA3, 0x04, 0x00, 0xFF, 0x55)); // revision request
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // and again after 100 ms
        engine.expectCommand(bytes(0x04, 0xA3, 0x04, 0x00, 0xFF, 0x55));

        // Revision reply: software revision, board type, engine code 0x98
        engine.write(frame(0xA4, 0x04, 0x00, 'N', 'B', 'R', '1', ' ', 'N', ' ', 0x98, ' '));
        // Waits up to 500 rounds (about 5 s) for the service to store a "model" preference, the
        // sign that the reply was parsed.
        for (int i = 0; i < 500 && PrefsHelper.loadString(app, "model", null) == null; i++) {
            idle();
        }
        assertEquals("SE955-IEC825 Class1 ", BarcodeService.decoder.getModel());
        ActivityController<ScanAboutActivity> about = Robolectric.buildActivity(ScanAboutActivity.class).setup();
        // The About screen shows the same string the parser gives for engine code 0x98.
        assertEquals("SE955-IEC825 Class1 ", fragment(about.get()).findPreference("scan_engine").getSummary());
        about.destroy();

        // The SCAN intent starts a scan; the plain text written next counts as one barcode.
        service.onStartCommand(new Intent("barcodeservice.decoder.SCAN"), 0, 1);
        engine.write("4006381333931".getBytes(StandardCharsets.US_ASCII));
        awaitResults(1);
        engine.write(frame(0xF3, 0x04, 0x00, 0x03, 'A', 'B', 'C', '-', '1', '2', '3'));
        awaitResults(2);
        engine.read(16); // what the app sends after a decode packet
        // With its checksum broken, this packet gives no result: only three RESULT broadcasts
        // arrive, and "BAD" is not among them.
        byte[] bad = frame(0xF3, 0x04, 0x00, 0x03, 'B', 'A', 'D');
        bad[bad.length - 1]++;
        engine.write(bad);
        // The app answers the bad packet as well; this reads those 16 bytes.
        engine.read(16);
        engine.write("NEXT".getBytes(StandardCharsets.US_ASCII));
        assertEquals(List.of("4006381333931", "ABC-123", "NEXT"), awaitResults(3));

        ActivityController<SupCodeActivity> codes = Robolectric.buildActivity(SupCodeActivity.class).setup();
        PreferenceFragment list = fragment(codes.get());
        CheckBoxPreference code128 = (CheckBoxPreference) list.findPreference("enable_Code_128");
        code128.performClick(list.getPreferenceScreen());
        idle();
        // The click toggles the box, so the expected value follows whatever state the click left.
        engine.expectCommand(frame(0xC6, 0x04, 0x00, 0xFF, 0x08, code128.isChecked() ? 1 : 0));
        app.sendBroadcast(new Intent("enable_RSS_14").putExtra("STATE", true)); // an extended one
        idle();
        // Turning RSS-14 on goes out as parameter 0x52 with value 1, behind the 0xF0 byte.
        engine.expectCommand(frame(0xC6, 0x04, 0x00, 0xFF, 0xF0, 0x52, 1));
        codes.destroy();

        service.onStartCommand(new Intent("barcodeservice.action.FACTORY"), 0, 2);
        // FACTORY sends this fixed, fully spelled-out frame.
        engine.expectCommand(bytes(0x04, 0xC8, 0x04, 0x00, 0xFF, 0x30));

        // Writes the default SharedPreferences file by name and commits synchronously, so the
        // value is stored before the update intent reads it.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("laserOnTime", "5").commit();
        service.onStartCommand(new Intent("barcodeservice.action.UPDATE_SETTINGS"), 0, 3);
        engine.expectCommand(frame(0xC6, 0x04, 0x08, 0xFF, 0x88, 50)); // 5 s in tenths
        controller.destroy();
    }

    /**
     * Assumes the activity's first fragment is its PreferenceFragment.
     */
    private static PreferenceFragment fragment(android.app.Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /**
     * The sleep gives the engine side time to deliver; then the main looper runs what was posted.
     */
    private void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getBroadcastIntents holds every broadcast since the test began, so the list is rebuilt each
     * round instead of appended to. After about 5 s the count must match exactly, so extra results
     * also fail.
     */
    private List<String> awaitResults(int count) throws InterruptedException {
        List<String> data = new ArrayList<>();
        for (int i = 0; i < 500 && data.size() < count; i++) {
            idle();
            data.clear();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("barcodeservice.decoder.RESULT".equals(intent.getAction())) {
                    data.add(intent.getStringExtra("DATA"));
                }
            }
        }
        assertEquals(count, data.size());
        return data;
    }
}
