/*
 * Runs the update path end to end against a StandInServer that serves releases from a temporary
 * folder, where each release is an .apk file plus a .properties file giving its package, version
 * code, version name and change log. setUp points UpdateProtocol.url at the server's api/latest/
 * path. check runs UpdateManager.checkVersion and turns the callback it gets into a string. join
 * waits for the app's named background threads so their results can be asserted. The tests cover
 * the time-tick check and install dialog, version comparison with a saved answer bounded by
 * CHECK_TIME, parsing of the JSON answer, and deletion of a download whose MD5 does not match.
 */
package com.cyvavel.barcodeadmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.cyvavel.barcodeadmin.service.BarcodeService;
import com.priberix.server.StandInServer;
import com.priberix.upgrade.ICheckResult;
import com.priberix.upgrade.UpdateManager;
import com.priberix.upgrade.http.ApkDownloader;
import com.priberix.upgrade.http.UpdateProtocol;
import com.priberix.upgrade.model.UpdateMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The update check against the stand-in store (stubs/com/priberix/server/StandInServer). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    private Application app;
    /**
     * Started on a free port for each test and stopped in tearDown, so a test that stops it early
     * does not affect the next one.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer(releases.getRoot(), 0);
        UpdateProtocol.url = server.url() + "api/latest/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstTimeTickOffersTheNewerReleaseAndUpgradeInstallsTheCheckedApk() throws Exception {
        // An APK whose MD5 starts with 0: the store sends 32 digits, MD5Util.getFileMD5 drops the zero.
        byte[] apk;
        // Tries apk 0, apk 1 and so on until the first digest byte has a zero high nibble, so that
        // the hex digest starts with 0; the download must still pass the hash check and be
        // installed.
        int i = 0;
        do {
            apk = ("apk " + i++).getBytes();
        } while ((MessageDigest.getInstance("MD5").digest(apk)[0] & 0xf0) != 0);
        // The installed app has version code 1, as the next test shows, so 2 is newer; the dialog
        // shows its versionName 2.0 and change log.
        release("barcodeadmin-2", app.getPackageName(), 2, apk);
        ServiceController<BarcodeService> service = Robolectric.buildService(BarcodeService.class).create();

        // The service reacts to the first time tick by starting the UpdateCheck thread. The first
        // idle delivers the broadcast, and the idle after the join shows the dialog that the
        // thread posted.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        join("UpdateCheck");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String text = shadowOf(dialog).getMessage().toString();
        assertTrue(text, text.contains("Version: 2.0") && text.contains("Changes: change 2"));

        // The positive button starts the ApkDownload thread, which checks the file against the
        // store's hash before it starts a view intent for the package archive.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        join("ApkDownload");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file the install intent points at must match the release byte for byte.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        service.destroy();
    }

    @Test
    public void versionsAreComparedAndACachedAnswerServesOnlyWithinCheckTime() throws Exception {
        // The same version code as the installed app gives no update.
        release("same", app.getPackageName(), 1, new byte[1]);
        assertEquals("no update", check(app.getPackageName()));

        String other = "com.example.other"; // not installed: versionCode 0
        release("other-5", other, 5, new byte[1]);
        // With CHECK_TIME at -1, any saved answer is stale, so the check goes to the server.
        UpdateProtocol.CHECK_TIME = -1; // saved answers are stale at once
        assertEquals("new 5.0", check(other));
        release("other-6", other, 6, new byte[1]);
        // Back at 1, the answer saved when version 6 was fetched is reused, so release 7 is not
        // seen and the result stays at 6.0.
        UpdateProtocol.CHECK_TIME = 1;
        assertEquals("new 6.0", check(other));
        release("other-7", other, 7, new byte[1]);
        assertEquals("new 6.0", check(other));

        // With the server down, a package that has no saved answer gets onNetError.
        server.stop();
        assertEquals("net error", check("com.example.third"));
    }

    @Test
    public void answerIsAnObjectOrAnArrayWhoseFirstEntryCounts() {
        // getParams is overridden because only parseJson is exercised here.
        UpdateProtocol protocol = new UpdateProtocol() {
            @Override
            public String getParams() {
                return "";
            }
        };
        assertEquals(4, protocol.parseJson("{\"versionCode\":4}").getVersionCode());
        assertEquals(4, protocol.parseJson("[{\"versionCode\":4},{\"versionCode\":9}]").getVersionCode());
        // An empty array or a null answer gives null instead of throwing.
        assertNull(protocol.parseJson("[]"));
        assertNull(protocol.parseJson(null));
    }

    @Test
    public void apkWhoseMd5DiffersIsDeletedAndNotInstalled() throws Exception {
        release("barcodeadmin-2", app.getPackageName(), 2, "apk".getBytes());
        // The message is built by hand, skipping the check request, with a hash that cannot match
        // the file.
        UpdateMessage message = new UpdateMessage();
        message.setApkName("barcodeadmin-2.apk");
        message.setApkDownloadUrl(server.url() + "apk/barcodeadmin-2.apk");
        message.setApkHash("00112233445566778899aabbccddeeff");
        ApkDownloader.getInstance().startDownload(app, message);
        join("ApkDownload");
        assertNull(shadowOf(app).getNextStartedActivity());
        // The download went to the app's external downloads folder and was removed after the
        // mismatch.
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "barcodeadmin-2.apk").exists());
    }

    private void release(String name, String packageName, int code, byte[] apk) throws Exception {
        Files.write(new File(releases.getRoot(), name + ".apk").toPath(), apk);
        // One key per line in properties format; versionName is the code plus .0, for example 2
        // gives 2.0.
        Files.write(new File(releases.getRoot(), name + ".properties").toPath(), ("packageName=" + packageName
                + "\nversionCode=" + code + "\nversionName=" + code + ".0\nchangeLog=change " + code + "\n").getBytes());
    }

    private String check(String packageName) throws InterruptedException {
        // Holds the single answer. poll gives null if no callback came within 30 s, and that null
        // fails the caller's equals.
        final BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        UpdateManager.getInstance().checkVersion(app, packageName, new ICheckResult() {
            public void onExistNewVersion(UpdateMessage message) {
                result.add("new " + message.getVersionName());
            }

            public void onNotNeedUpdate() {
                result.add("no update");
            }

            public void onNetError() {
                result.add("net error");
            }
        });
        return result.poll(30, TimeUnit.SECONDS);
    }

    /** Waits for the app's background threads of that name, started by the step before. */
    static void join(String name) throws InterruptedException {
        // Threads are found by name among all live threads. A thread that has not started yet, or
        // has already finished, is passed over, so the step before must have started it; each join
        // waits at most 30 s.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name)) t.join(30000);
        }
    }
}
