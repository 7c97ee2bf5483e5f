/*
 * Drives CrashHandler end to end against a local StandInServer. The test points
 * Constant.CrashEndpoint at the server, calls onCreate, triggers handleException by reflection and
 * reads the JSON report the server received. It then stops the server so the next report cannot be
 * sent, and checks that the report is saved to a file. Finally it starts a new server and a second
 * onCreate, and expects the saved report to be posted and the file removed. TestState.reset runs
 * before each test so state from other tests does not leak in.
 */
package com.cyvavel.barcodeadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priberix.bugreport.Constant;
import com.priberix.bugreport.CrashHandler;
import com.priberix.server.StandInServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Crash reports against the stand-in crash intake (stubs/com/priberix/server/StandInServer). */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void crashIsPostedWithTheTokenOrSavedAndSentAtTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandInServer server = new StandInServer(tmp.newFolder(), 0);
        // The endpoint is set before onCreate and before any crash, so reports go to this server.
        Constant.CrashEndpoint = server.url() + "api/crash/";
        app.onCreate();
        assertEquals("Token replace-with-store-token", Constant.getToken());

        CrashHandler handler = CrashHandler.getInstance();
        crash(handler, new IllegalStateException("first crash"));
        JsonObject report = JsonParser.parseString(awaitReport(server)).getAsJsonObject();
        assertEquals(app.getPackageName(), report.get("packageName").getAsString());
        assertEquals(1, report.get("versionCode").getAsInt());
        assertTrue(report.get("log").getAsString().contains("IllegalStateException: first crash"));
        assertTrue(report.get("info").getAsString().contains("OSVersion = "));

        // With the server down the post fails, so the handler has to write the report to
        // getGlobalPath plus the application name plus "_crash.log".
        server.stop();
        crash(handler, new IllegalStateException("second crash"));
        File saved = new File(handler.getGlobalPath() + handler.getApplicationName() + "_crash.log");
        // The test polls because the file is written from the handler's own thread, not the test
        // thread.
        await(saved::exists);

        server = new StandInServer(tmp.newFolder(), 0);
        Constant.CrashEndpoint = server.url() + "api/crash/";
        // The second onCreate stands for the next app start. It is expected to send the saved log
        // and then delete the file.
        app.onCreate();
        report = JsonParser.parseString(awaitReport(server)).getAsJsonObject();
        assertTrue(report.get("log").getAsString().contains("second crash"));
        await(() -> !saved.exists());
        server.stop();
    }

    /**
     * uncaughtException ends in System.exit, so the test stops before it: handleException is what
     * it runs first, and reports the crash on a thread of its own (whose Looper is then ended).
     */
    private static void crash(CrashHandler handler, Throwable e) throws Exception {
        Method handle = CrashHandler.class.getDeclaredMethod("handleException", Throwable.class);
        handle.setAccessible(true);
        // A snapshot of the live threads, so the loop below can tell the handler's new reporting
        // thread apart from threads that already existed.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        handle.invoke(handler, e);
        await(() -> {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                Thread thread = looper.getThread();
                // getEnclosingClass picks out a thread whose class is declared inside CrashHandler
                // and that started after the snapshot. Quitting its Looper lets that thread end.
                if (thread.getClass().getEnclosingClass() == CrashHandler.class && !earlier.contains(thread)) {
                    looper.quit();
                    return true;
                }
            }
            return false;
        });
    }

    private static String awaitReport(StandInServer server) throws InterruptedException {
        await(() -> !server.reports().isEmpty());
        List<String> reports = server.reports();
        // Exactly one report is expected; a second one would mean the crash was posted twice.
        assertEquals(1, reports.size());
        return reports.get(0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        // Up to 300 tries 100 ms apart, about 30 seconds in all. met keeps the last result, so the
        // assertion reports whether the condition held when the loop ended.
        for (int i = 0; i < 300 && !(met = condition.getAsBoolean()); i++) {
            Thread.sleep(100);
        }
        assertTrue(met);
    }
}
