/*
 * Checks RegisterService's clock sync. The service waits for a connected Wi-Fi network, fetches
 * the date from the URL held in the static timeSource, and passes it to setSystemTime as
 * yyyyMMdd.HHmmss. RecordingRegisterService puts each value on a static queue instead of changing
 * the clock, and the test polls that queue with timeouts to tell whether a sync happened. The
 * first test goes through no network, a failed fetch, a good fetch and a repeated start. The
 * second calls the real setSystemTime where no date command can run.
 */
package com.cyvavel.barcodeadmin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvavel.barcodeadmin.service.RegisterService;
import com.priberix.server.StandInServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The clock sync against the stand-in time source (stubs/com/priberix/server/StandInServer). */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** RegisterService whose setSystemTime (a root shell's date -s) only records its argument. */
    public static class RecordingRegisterService extends RegisterService {
        /**
         * Static because Robolectric builds the service instance itself, and the test reads the
         * queue from outside it.
         */
        static final BlockingQueue<String> times = new LinkedBlockingQueue<>();

        @Override
        public boolean setSystemTime(String formattedTime) {
            times.add(formattedTime);
            return true;
        }
    }

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void onAConnectedNetworkTheClockIsSetFromTheTimeSourcesDate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        // With no Wi-Fi info the service sees no network, so 1.5 s with nothing on the queue shows
        // that it did not sync.
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null); // no Wi-Fi: the task waits
        ServiceController<RecordingRegisterService> service =
                Robolectric.buildService(RecordingRegisterService.class).create().startCommand(0, 1);
        assertNull(RecordingRegisterService.times.poll(1500, TimeUnit.MILLISECONDS));
        // Port 0 takes a free port. Stopping the server at once leaves its URL pointing at nothing
        // that listens.
        StandInServer server = new StandInServer(tmp.getRoot(), 0);
        server.stop();
        RegisterService.timeSource = server.url(); // the time source is down: the fetch fails
        // Wi-Fi becomes connected while the source is down, so the fetch fails and no time is
        // recorded, yet the task keeps going and syncs later.
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        assertNull(RecordingRegisterService.times.poll(1500, TimeUnit.MILLISECONDS));
        server = new StandInServer(tmp.getRoot(), 0); // and is up again: the next run sets the clock
        RegisterService.timeSource = server.url();
        // Truncated to whole seconds because the recorded time has none. For example, a reading of
        // 12:00:05.700 becomes 12:00:05.000, so a time set within that same second still passes.
        long before = System.currentTimeMillis() / 1000 * 1000;
        // Allows up to 30 s, since the next attempt comes on the task's own schedule.
        String time = RecordingRegisterService.times.poll(30, TimeUnit.SECONDS);
        long after = System.currentTimeMillis();
        assertNotNull(time);
        // The string is parsed back to milliseconds and must fall between the readings taken
        // before and after.
        long set = new SimpleDateFormat("yyyyMMdd.HHmmss").parse(time).getTime();
        assertTrue(time, before <= set && set <= after);

        Thread.sleep(500); // lets the sync task finish its run
        // A second start command records nothing within 2 s, so a clock already synced is not set
        // again.
        service.startCommand(0, 2); // a second BarcodeService start starts RegisterService again
        assertNull(RecordingRegisterService.times.poll(2, TimeUnit.SECONDS));

        // Waiting first means destroy and server.stop cannot cut a run off midway.
        TestState.awaitTimerIdle(service.get());
        service.destroy();
        server.stop();
    }

    @Test
    public void aClockThatCannotBeSetIsReportedAsNotSet() {
        // There is no /system/bin/date here, so the root shell's date -s fails (or su is missing)
        assertFalse(new RegisterService().setSystemTime("20260101.000000"));
    }
}
