/*
 * Runs a background Android service that owns one barcode reader, turns its decoded bytes into
 * text and hands that text to a bound client, a string callback or a broadcast, then to optional
 * simulated keyboard input with tone, LED and vibration feedback. onCreate tries the software
 * reader first and falls back to the hardware one, publishing the choice in the static decoder
 * field, then registers receivers, posts the foreground notification and loads preferences into
 * the static settings fields. The AIDL binder, onStartCommand and applySettingsIntent all rewrite
 * those same static fields and persist them back to the preferences file. Decoded data flows from
 * onDecodeComplete through handleBarcodeBytes and decodeBytes to the delivery and feedback steps.
 * onCreate must run before any decode callback, because that path relies on the handler, prefs and
 * toneIndicator it creates.
 */
package com.cyvavel.barcodeadmin.service;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.cyvavel.barcodeadmin.BarcodeApplication;
import com.cyvavel.barcodeadmin.IScanAIDL;
import com.cyvavel.barcodeadmin.IScanCallBack;
import com.cyvavel.barcodeadmin.MainActivity;
import com.cyvavel.barcodeadmin.R;
import com.cyvavel.barcodeadmin.entity.IScanSetting;
import com.cyvavel.barcodeadmin.reader.HardwareReader;
import com.cyvavel.barcodeadmin.reader.ReaderBase;
import com.cyvavel.barcodeadmin.reader.SoftwareReader;
import com.cyvavel.barcodeadmin.receiver.AlpsScanReceiver;
import com.cyvavel.barcodeadmin.receiver.DecoderReceiver;
import com.cyvavel.barcodeadmin.receiver.ScanBroadcastReceiver;
import com.cyvavel.barcodeadmin.receiver.UhfPortReceiver;
import com.cyvavel.barcodeadmin.receiver.UpdateCheckReceiver;
import com.cyvavel.util.ConfigStore;
import com.cyvavel.util.Constants;
import com.cyvavel.util.LedIndicator;
import com.cyvavel.util.PrefsHelper;
import com.cyvavel.util.ShellUtil;
import com.cyvavel.util.SoundPlayer;
import com.cyvavel.util.TimingStats;
import com.cyvavel.util.VibratorUtil;
import com.priberix.upgrade.http.ApkDownloader;
import com.priberix.upgrade.model.UpdateMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Acts as the reader's decode, error and string callback at once, so the reader calls straight
 * back into this instance for every result.
 */
public class BarcodeService extends Service implements ReaderBase.DecodeCallback,
        ReaderBase.ErrorCallback, ReaderBase.StringCallback {

    /**
     * Suffix name, one of "NULL", "TAB", "DOT" or "STAR"; loadSettings maps it back to
     * separatorKeyCode.
     */
    public static String outputSeparator;
    /**
     * Key code sent after the typed or broadcast text; 0 means no suffix, and both output paths
     * check for 0.
     */
    public static int separatorKeyCode = KeyEvent.KEYCODE_ENTER;
    public static int toneDurationMs = 0;
    /**
     * 1 sends the text as an input broadcast, 2 types it through the shell or Instrumentation, and
     * any other value produces no key output.
     */
    public static int keyOutputMode = 0;
    /**
     * "UTF8" or "GBK" selects the charset in handleBarcodeBytes; any other value falls back to
     * UTF-8.
     */
    public static String dataEncoding = "UTF8";
    /**
     * When true, the broadcast carries an Enter key code and typeBarcode forces separatorKeyCode
     * to Enter.
     */
    public static boolean autoCommit = false;
    public static boolean ledIndicator = true;
    public static boolean vibratorEnabled = true;
    /**
     * When true, handleBarcodeBytes re-arms the reader continueIntervalMs after each successful
     * scan.
     */
    public static boolean continuousScan = false;
    private static int continueIntervalMs = 0;
    public static String callerName = null;
    /**
     * Active reader chosen in onCreate and shared by the service, the binder and the screen
     * receiver; onDestroy resets it to null.
     */
    public static ReaderBase decoder = null;
    public static HardwareReader hardwareDecoder = null;
    public static SoftwareReader softwareDecoder = null;
    /**
     * Values for decodeType, which is also saved under "decodeTypeI" so other code can read which
     * reader won.
     */
    private static int MODE_HARDWARE = 1;
    private static int MODE_SOFTWARE = 2;
    /**
     * Stays 0 until onCreate picks a reader.
     */
    public static int decodeType = 0;
    /**
     * Stored on a 0–10 style scale: loadSettings multiplies it by 10 before setVolumePercent, so a
     * stored 10 becomes 100 percent.
     */
    private static int volumePercent = 10;
    public static long lastScanTime = 0;
    /**
     * Used to inject keystrokes when the device has no root shell.
     */
    private Instrumentation instrumentation;
    private Context appContext;
    private AudioManager audioManager;
    /**
     * Single AIDL client callback; registerCallback replaces it, onUnbind and onDestroy clear it,
     * and a call that throws an exception with a null message also drops it.
     */
    private IScanCallBack scanListener;
    private ScannerBinder binder;
    /**
     * Gates delivery to the reader's string callback or the result broadcast; the AIDL listener is
     * called regardless.
     */
    public static boolean callbackEnabled = true;

    public ReaderBase.StringCallback resultListener;

    /**
     * Holds this service; resetState reinstalls it on the reader to start a new scan.
     */
    ReaderBase.StringCallback decoderCallback;
    /**
     * Assigned in loadSettings; disableScanKey and the binder's applySettings write through it, so
     * loadSettings must have run first.
     */
    SharedPreferences prefs;
    /**
     * One of "NONE", "ROCKET", "DIDI" or "ALARM", played as sounds 1, 2 and 3 after a scan.
     */
    private String indicatorTone = "NONE";

    boolean scanKeyEnabled = false;

    /**
     * Created in onCreate; it delays the continuous-scan re-arm and receives update-check
     * messages.
     */
    Handler handler;
    /**
     * Built once and reused so repeated update notices do not stack several dialogs.
     */
    AlertDialog upgradeDialog;

    Notification notification = null;
    /**
     * Always false here, so startForegroundCompat and removeNotification call the platform methods
     * directly and the reflection branch is not taken.
     */
    private boolean useLegacyForeground = false;
    private NotificationManager notificationManager;
    private Method startForegroundMethod;
    private Method stopForegroundMethod;
    private Method setForegroundMethod;
    /**
     * Reused argument arrays and parameter-type lists for the reflective calls, matching
     * setForeground(boolean), startForeground(int, Notification) and stopForeground(boolean).
     */
    private Object[] setForegroundArgs = new Object[1];
    private static final Class<?>[] BOOLEAN_PARAM_TYPES = new Class<?>[]{boolean.class};
    private static final Class<?>[] START_FOREGROUND_PARAM_TYPES = new Class<?>[]{
            int.class, Notification.class};
    private static final Class<?>[] STOP_FOREGROUND_PARAM_TYPES = new Class<?>[]{
            boolean.class};
    private Object[] startForegroundArgs = new Object[2];
    private Object[] stopForegroundArgs = new Object[1];
    /**
     * Created in onCreate; while it is null handleBarcodeBytes skips all feedback, key output and
     * the continuous re-arm.
     */
    SoundPlayer toneIndicator = null;
    /**
     * Cached so loadSettings only calls setLightLevel when the stored value changes; it starts at
     * 3, the same as the preference default.
     */
    private static int laserOnTime = 3;

    /**
     * Raw reader events are ignored; results arrive through onDecodeComplete.
     */
    @Override
    public void onEvent(int codeId, int flags, byte[] data, ReaderBase decoder) {

    }

    /**
     * Decodes the bytes with the named charset in a single read into a char buffer sized to the
     * byte count. It returns null when the charset is unsupported and lets read and close failures
     * propagate as IOException.
     */
    private String decodeBytes(byte[] inputBuffer, String inputEncode)
            throws IOException {
        String data = "";
        TimingStats.logTiming("decode");

        ByteArrayInputStream inputStream = new ByteArrayInputStream(inputBuffer);
        InputStreamReader inputReader = null;
        try {
            inputReader = new InputStreamReader(inputStream, inputEncode);
        } catch (UnsupportedEncodingException e) {
            Log.e("BarCodeService", "unsupportedEncodingException:" + e.getMessage());
            return null;
        }

        // In UTF-8 and GBK every decoded UTF-16 unit takes at least one input byte, so length
        // chars are enough; for example, 6 GBK bytes yield at most 6 chars.
        char[] temp = new char[inputBuffer.length];

        int read = inputReader.read(temp, 0, temp.length);
        inputStream.close();
        inputReader.close();
        data = new String(temp, 0, read);
        return data;
    }

    /**
     * A positive length is the number of valid bytes, -1 means cancelled, 0 means timed out and
     * anything lower means failure. Only the first length bytes are copied, because the reader's
     * buffer can be larger; for example, length 12 copies 12 bytes out of a larger buffer.
     */
    @Override
    public void onDecodeComplete(int symbology, int length, byte[] data,
                                 ReaderBase decoder) {

        TimingStats.logTiming("onDecodeComplete");
        if (length > 0) {
            byte[] buffer = new byte[length];
            System.arraycopy(data, 0, buffer, 0, length);
            handleBarcodeBytes(buffer);
        } else if (length == -1) {
            Log.i("BarCodeService", "decode cancelled");
        } else if (length == 0) {
            Log.i("BarCodeService", "decode timed out");
        } else {
            Log.i("BarCodeService", "decode failed");
        }
    }

    /**
     * Error code 100 closes and reopens the shared static reader, not the decoder argument; every
     * other code is only logged.
     */
    @Override
    public void onError(int error, ReaderBase decoder) {
        if (100 == error) {
            Log.d("BarCodeService", "onError callback:" + error);
            BarcodeService.decoder.close();
            BarcodeService.decoder.open();
        }
        Log.i("BarCodeService", "onError error:" + error);
    }

    /**
     * Default delivery: the text goes out as the "barcodeservice.decoder.RESULT" broadcast with a
     * "DATA" extra, sent from the application context.
     */
    @Override
    public void onBarcode(String codeData) {
        Log.d("BarCodeService", "barcodeService>>>>>" + codeData);
        Intent intent = new Intent("barcodeservice.decoder.RESULT");
        intent.putExtra("DATA", codeData);
        appContext.sendBroadcast(intent);
    }

    /**
     * Closes the reader when the screen turns off and reopens it when it turns on. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equalsIgnoreCase(action)) {
                if (decoder != null) {
                    decoder.close();
                }
                Log.d("BarCodeService", "screen off");
            } else if (Intent.ACTION_SCREEN_ON.equalsIgnoreCase(action)) {
                decoder.open();
                Log.d("BarCodeService", "screen on");
            }
        }
    };

    /**
     * Builds the dialog on first use and later only re-shows it if it is hidden. The positive
     * button starts the download only when the message has a download URL, and the negative button
     * just dismisses the dialog.
     */
    private void showUpgradeDialog(final UpdateMessage message) {
        if (upgradeDialog == null) {
            upgradeDialog = new AlertDialog.Builder(getApplicationContext())
                    .setTitle(getResources().getString(R.string.upgradeTittle))
                    .setMessage(getResources().getString(R.string.version)
                            + message.getVersionName() + "\n"
                            + getResources().getString(R.string.upgradeMessage)
                            + message.getChangeLog() + "\n")
                    .setCancelable(false)
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(getResources().getString(R.string.upgrade),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (message.getApkDownloadUrl() != null) {
                                        ApkDownloader.getInstance().startDownload(getApplicationContext(), message);
                                    }
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.no), null)
                    .create();
            // A service has no activity window, so the dialog needs a system alert window type to
            // be shown from the application context.
            upgradeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            upgradeDialog.show();
        } else {
            if (!upgradeDialog.isShowing()) {
                upgradeDialog.show();
            }
        }
    }

    /**
     * Decodes the bytes to text and delivers them. A recognized URI prefix opens an activity
     * instead of the normal delivery. Tone, key output, LED, vibration and continuous re-arm then
     * follow in that order.
     */
    private void handleBarcodeBytes(byte[] bBarcode) {

        TimingStats.logTiming("sendBarcode");

        // Any dataEncoding other than "GBK" ends up as UTF-8.
        String encode = "UTF-8";
        if ("UTF8".equals(dataEncoding)) {
            encode = "UTF-8";
        } else if ("GBK".equals(dataEncoding)) {
            encode = "GBK";
        }
        final String strBarcode;
        try {
            // On a read failure the method returns without delivery or any feedback.
            strBarcode = decodeBytes(bBarcode, encode);
        } catch (IOException e) {
            return;
        }
        TimingStats.logTiming("after decode " + strBarcode);

        // Set only when the text was opened as an activity. It suppresses key output but not tone,
        // LED or vibration.
        boolean bConsumed = false;
        try {
            assert (strBarcode != null);
            // Text with the custom store scheme prefix is sent as the store's open action with the
            // text as data URI. FLAG_ACTIVITY_NEW_TASK is required because the activity is started
            // from a non-activity context.
            if (strBarcode.startsWith("priberix://")) {
                Uri mUri = Uri.parse(strBarcode);
                Intent intent = new Intent();
                intent.setAction("appstore.intent.action.OPEN");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(mUri);
                appContext.startActivity(intent);
                bConsumed = true;
            } else if (strBarcode.startsWith("http://shortlink.example/")) {
                Uri mUri = Uri.parse(strBarcode);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(mUri);
                appContext.startActivity(intent);
                bConsumed = true;
            } else {
                // The AIDL client is notified first. An exception with a message keeps it
                // registered; one with a null message unregisters it.
                if (scanListener != null) {
                    try {
                        scanListener.onResult(strBarcode);
                    } catch (Exception e) {
                        Log.e("BarCodeService", "scanListener Exception: " + e.getMessage());
                        if (e.getMessage() == null) {
                            scanListener = null;
                        }
                    }
                }
                // The reader's own string callback wins over the default broadcast; this.onBarcode
                // is used only when the reader has none.
                if (BarcodeService.callbackEnabled) {
                    if (BarcodeService.decoder.stringCallback != null) {
                        BarcodeService.decoder.stringCallback.onBarcode(strBarcode);
                        Log.d("BarCodeService", "caller: " + BarcodeService.decoder.stringCallback);
                    } else {
                        onBarcode(strBarcode);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("BarCodeService", "startActivity Exception: " + e.getMessage());
            if (e.getMessage() == null) {
                scanListener = null;
            }
        } finally {
            TimingStats.logTiming("after schema check and broadcast");
        }

        if (toneIndicator != null) {
            // Unknown tone names play nothing, just like "NONE".
            switch (indicatorTone) {
                case "NONE":
                    break;
                case "ROCKET":
                    toneIndicator.play(1);
                    break;
                case "DIDI":
                    toneIndicator.play(2);
                    break;
                case "ALARM":
                    toneIndicator.play(3);
                    break;
                default:
                    break;
            }
            TimingStats.logTiming("after scanSucc.play();");

            // Mode 2 types the text and mode 1 broadcasts it; neither runs for text that already
            // opened an activity.
            if (keyOutputMode == 2 && !bConsumed) {
                typeBarcode(strBarcode);
            } else if (keyOutputMode == 1 && !bConsumed) {
                injectTextBroadcast(strBarcode);
            }

            TimingStats.logTiming("after sendkey");

            if (ledIndicator)
                LedIndicator.blinkDefault();

            if (vibratorEnabled) {
                VibratorUtil.vibrate(this, 200L);
            }

            TimingStats.logTiming("after LedIndicator.blink");

            // setStringCallback is the same call the SCAN action uses to start a scan, so
            // reinstalling the current callback after the interval starts the next read.
            if (BarcodeService.continuousScan) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (decoder != null) {
                            decoder.setStringCallback(decoder.stringCallback);
                        }
                    }
                }, continueIntervalMs);
            }
        }
    }

    /**
     * Appends a literal tab, "." or "*" for those separator codes; Enter and 0 append nothing, and
     * Enter is sent as a separate keycode extra when autoCommit is on. For example, "ABC" with TAB
     * is sent as "ABC\t".
     */
    private void injectTextBroadcast(String strBarcode) {
        Log.d("BarCodeService", "strBarcode：" + strBarcode + "\n");
        if (separatorKeyCode == KeyEvent.KEYCODE_TAB) {
            strBarcode = strBarcode + "\t";

        } else if (separatorKeyCode == KeyEvent.KEYCODE_PERIOD) {
            strBarcode = strBarcode + ".";

        } else if (separatorKeyCode == KeyEvent.KEYCODE_STAR) {
            strBarcode = strBarcode + "*";
        }

        Intent intent = new Intent("com.android.input.SETTEXT");
        intent.putExtra("text", strBarcode);
        if (autoCommit) {
            intent.putExtra("keycode", KeyEvent.KEYCODE_ENTER);
        }
        appContext.sendBroadcast(intent);
    }

    /**
     * Types the trimmed text on a background thread, followed by the separator key when
     * separatorKeyCode is not 0.
     */
    private void typeBarcode(String barcode) {

        final String newcode = barcode.trim();

        // This writes the shared static, so Enter stays the separator until settings are loaded
        // again.
        if (autoCommit) {
            separatorKeyCode = KeyEvent.KEYCODE_ENTER;
        }

        // A code that is blank after trimming types nothing, not even the separator.
        if (!newcode.isEmpty()) {
            final String command = "input text " + shellQuote(newcode);
            // With root, the shell "input text" and "input keyevent" commands run in order on one
            // thread, so the suffix lands after the text.
            if (ShellUtil.isRoot()) {
                new Thread() {
                    @Override
                    public void run() {
                        ShellUtil.runCommandWithOutput(command, true, true);
                        if (separatorKeyCode != 0) {
                            ShellUtil.runCommandWithOutput(
                                    "input keyevent " + separatorKeyCode, true, true);
                        }
                    }
                }.start();
            } else {
                // Instrumentation's synchronous send methods refuse to run on the main thread, so
                // they run on a new thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            instrumentation.sendStringSync(newcode);
                            if (separatorKeyCode != 0) {
                                if (separatorKeyCode == KeyEvent.KEYCODE_ENTER) {
                                    instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER);
                                } else {
                                    // Tab, period and star are sent through sendCharacterSync with
                                    // their key code.
                                    instrumentation.sendCharacterSync(separatorKeyCode);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("BarCodeService", e.getMessage());
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Wraps the text in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so the shell sees one literal argument; it's becomes 'it'\''s'.
     */
    private static String shellQuote(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }

    /**
     * Builds the ongoing notification from the reader's icon and model name. If an earlier run
     * saved "isSoft" but the hardware reader is now active, the text shows the engine-exception
     * string instead of the model. Because it reads decoder, it must run after a reader is chosen.
     */
    private void showNotification() {
        int iconId = decoder.getIconResource();
        String engineModel = decoder.getModel();

        if (PrefsHelper.loadBoolean(appContext, "isSoft", false) && decodeType == MODE_HARDWARE) {
            engineModel = getResources().getString(R.string.Engine_Exception);
        }

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0));
        builder.setSmallIcon(iconId);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        builder.setTicker(getResources().getString(R.string.notification));
        builder.setContentTitle(getResources().getString(R.string.notification));
        builder.setContentText(getResources().getString(R.string.scan_engine) + ":"
                + engineModel);
        // Notification.Builder.build exists from Jelly Bean on; older releases use
        // getNotification. Both paths set FLAG_NO_CLEAR so the user cannot swipe the notification
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
        } else {
            notification = builder.getNotification();
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }

        // Id 1 must match removeNotification(1) in onDestroy.
        startForegroundCompat(1, notification);
    }

    /**
     * In legacy mode the methods are looked up by reflection on every call. If startForeground is
     * missing, setForeground(true) plus a plain notify is used instead, and IllegalStateException
     * is thrown when neither method exists.
     */
    void startForegroundCompat(int id, Notification notification) {
        if (useLegacyForeground) {
            try {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                startForegroundMethod = BarcodeService.class.getMethod(
                        "startForeground", START_FOREGROUND_PARAM_TYPES);
                stopForegroundMethod = BarcodeService.class.getMethod(
                        "stopForeground", STOP_FOREGROUND_PARAM_TYPES);
            } catch (NoSuchMethodException e) {
                startForegroundMethod = stopForegroundMethod = null;
            }

            try {
                setForegroundMethod = getClass().getMethod("setForeground",
                        BOOLEAN_PARAM_TYPES);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(
                        "OS doesn't have Service.startForeground OR Service.setForeground!");
            }

            if (startForegroundMethod != null) {
                startForegroundArgs[0] = Integer.valueOf(id);
                startForegroundArgs[1] = notification;
                invokeMethod(startForegroundMethod, startForegroundArgs);
            } else {
                setForegroundArgs[0] = Boolean.TRUE;
                invokeMethod(setForegroundMethod, setForegroundArgs);
                notificationManager.notify(id, notification);
            }
        } else {
            startForeground(id, notification);
        }
    }

    /**
     * Reverses startForegroundCompat; in legacy mode it relies on the Method fields and
     * notificationManager set there.
     */
    void removeNotification(int id) {
        if (useLegacyForeground) {
            if (stopForegroundMethod != null) {
                stopForegroundArgs[0] = Boolean.TRUE;
                invokeMethod(stopForegroundMethod, stopForegroundArgs);
            } else {
                notificationManager.cancel(id);
                setForegroundArgs[0] = Boolean.FALSE;
                invokeMethod(setForegroundMethod, setForegroundArgs);
            }
        } else {
            stopForeground(true);
        }
    }

    /**
     * Reflective call failures are logged as warnings and never reach the caller.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            Log.w("ApiDemos", "Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            Log.w("ApiDemos", "Unable to invoke method", e);
        }
    }

    /**
     * Turns off key output and auto commit both in the statics and in preferences, then sets the
     * application-wide locked flag; the OPEN action calls this after opening the reader.
     */
    private void disableScanKey() {
        BarcodeService.autoCommit = false;
        BarcodeService.keyOutputMode = 0;
        prefs.edit().putBoolean("enable_scan_key", false).putString("output_key_mode", "0")
                .putBoolean("enable_auto_commit", false).apply();
        BarcodeApplication.locked = true;
    }

    /**
     * AIDL entry points for bound clients; each acts on the static decoder and the shared settings
     * fields.
     */
    class ScannerBinder extends IScanAIDL.ScanAidlStub {

        @Override
        public void startScan() {
            if (BarcodeService.decoder != null) {
                BarcodeService.decoder.open();
            }
        }

        /**
         * Only one listener is kept; registering another replaces the previous one.
         */
        @Override
        public void registerCallback(IScanCallBack iScanCallBack) {
            scanListener = iScanCallBack;
        }

        /**
         * Maps the client's integer fields onto the statics, applies reader-specific options and
         * persists everything. suffixConfig must hold at least two entries: index 1 equal to 1
         * enables a suffix and index 0 selects Enter, tab, dot or star. For example, {1,1} gives
         * TAB with autoCommit false, and {0,1} gives Enter with autoCommit true.
         */
        @Override
        public void applySettings(IScanSetting setting) {
            int keyOutputMode = setting.keyOutputMode;
            int encode = setting.encode;
            int vibrator = setting.vibrator;
            int scankey = setting.scanKey;
            int[] suffixConfig = setting.suffixConfig;
            int tone = setting.tone;
            int led = setting.led;
            int continuous = setting.continuous;
            int volume = setting.volume;
            int lightLevel = setting.lightLevel;
            int mobilePhone = setting.mobilePhone;
            int defaultSettings = setting.defaultSettings;
            int laserOnTime = setting.laserOnTime;
            int keyBoot = setting.keyBoot;

            int callback = setting.callback;
            int handsFree = setting.handsFree;
            Log.d("BarCodeService", "servicesetting:" + setting.toString());
            BarcodeService.keyOutputMode = keyOutputMode;
            if (encode == 0) {
                BarcodeService.dataEncoding = "UTF8";
            } else {
                BarcodeService.dataEncoding = "GBK";
            }

            BarcodeService.vibratorEnabled = (vibrator != 0);
            BarcodeService.this.scanKeyEnabled = (scankey != 0);
            // Reset first so the Enter case persists "NULL"; loadSettings later maps that to 0,
            // but the saved autoCommit=true still adds Enter on output.
            BarcodeService.outputSeparator = "NULL";
            if (suffixConfig[1] == 1) {
                BarcodeService.autoCommit = false;
                if (suffixConfig[0] == 0) {
                    BarcodeService.separatorKeyCode = KeyEvent.KEYCODE_ENTER;
                    BarcodeService.autoCommit = true;
                } else if (suffixConfig[0] == 1) {
                    BarcodeService.separatorKeyCode = KeyEvent.KEYCODE_TAB;
                    BarcodeService.outputSeparator = "TAB";
                } else if (suffixConfig[0] == 2) {
                    BarcodeService.separatorKeyCode = KeyEvent.KEYCODE_PERIOD;
                    BarcodeService.outputSeparator = "DOT";
                } else if (suffixConfig[0] == 3) {
                    BarcodeService.separatorKeyCode = KeyEvent.KEYCODE_STAR;
                    BarcodeService.outputSeparator = "STAR";
                }
            } else {
                BarcodeService.separatorKeyCode = 0;
                BarcodeService.autoCommit = false;
            }

            // Tone values outside 0–3 leave the previous tone unchanged.
            if (tone == 0) {
                BarcodeService.this.indicatorTone = "NONE";
            } else if (tone == 1) {
                BarcodeService.this.indicatorTone = "ROCKET";
            } else if (tone == 2) {
                BarcodeService.this.indicatorTone = "DIDI";
            } else if (tone == 3) {
                BarcodeService.this.indicatorTone = "ALARM";
            }

            BarcodeService.ledIndicator = (led != 0);
            BarcodeService.continuousScan = (continuous != 0);
            // Stored as given; audio volume only changes when loadSettings next runs
            // setVolumePercent.
            BarcodeService.volumePercent = volume;
            callbackEnabled = (callback != 0);

            // Only the software reader supports light intensity, hands-free and aimer.
            // startHandsFreeDecode is called only when the requested hands-free state differs from
            // the reader's current one.
            if (decodeType == MODE_SOFTWARE) {
                boolean handsfree = false;
                boolean isMobilePhone = false;
                softwareDecoder.setLightIntensity(lightLevel);
                if (handsFree != 0) {
                    handsfree = true;
                }
                if (handsfree != softwareDecoder.isHandsFreeMode()) {
                    softwareDecoder.startHandsFreeDecode();
                }
                if (mobilePhone == 0) {
                    softwareDecoder.setAimerEnabled(false);
                } else {
                    isMobilePhone = true;
                    softwareDecoder.setAimerEnabled(true);
                }
                prefs.edit().putInt("lightIntensity", lightLevel)
                        .putBoolean("handsfree", handsfree)
                        .putBoolean("mobilePhone", isMobilePhone).apply();
            }

            // A value of 1 resets the reader's parameters before the settings are persisted.
            if (defaultSettings == 1) {
                decoder.setDefaultParameters();
            }

            // continueInterval is always saved as "0". laserOnTime and keyBoot are only saved
            // here; loadSettings applies laserOnTime on its next run.
            prefs.edit().putString("enable_indicator_toneT", BarcodeService.this.indicatorTone)
                    .putBoolean("enable_scan_key", BarcodeService.this.scanKeyEnabled)
                    .putBoolean("enable_continues_scanT", BarcodeService.continuousScan)
                    .putBoolean("enable_indicator_led", BarcodeService.ledIndicator)
                    .putBoolean("enable_indicator_vibrator", BarcodeService.vibratorEnabled)
                    .putString("output_key_mode", "" + keyOutputMode)
                    .putBoolean("enable_auto_commit", BarcodeService.autoCommit)
                    .putInt("volume", BarcodeService.volumePercent)
                    .putString("data_encoding", BarcodeService.dataEncoding)
                    .putString("continueInterval", "0").putString("output_separator", BarcodeService.outputSeparator)
                    .putString("laserOnTime", "" + laserOnTime)
                    .putString("key_trigger_method", "" + keyBoot).apply();
        }

        @Override
        public void setCodeType(int codeType) {

        }

        @Override
        public void setBarcodeFilter(String s) {

        }

        @Override
        public void stopScan() {
            if (BarcodeService.decoder != null) {
                BarcodeService.decoder.close();
            }
        }

        /**
         * Stops the current decode, pauses 5 ms, then reinstalls the service as string callback,
         * which starts a new scan the same way the SCAN action does.
         */
        @Override
        public void resetState() {
            if (BarcodeService.decoder != null) {
                BarcodeService.decoder.stopDecode();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BarcodeService.decoder.setStringCallback(decoderCallback);
            }
        }

        /**
         * Only stops decoding; preferences are reread through the update-settings action instead.
         */
        @Override
        public void reloadSettings() {
            if (BarcodeService.decoder != null) {
                BarcodeService.decoder.stopDecode();
            }

        }

        @Override
        public void registerNamedCallback(String s, IScanCallBack iScanCallBack) {

        }

        /**
         * Maps the reader's model name to an integer code, defaulting to 100. One full model
         * string is matched case-insensitively. Every other name uses the part before the first
         * '-' and must match a case exactly; for example, "ABC-123" is looked up as "ABC".
         */
        @Override
        public int getCodeType() {
            int modelType = 100;
            String scanModel = BarcodeService.decoder.getModel();

            if (scanModel.trim().equalsIgnoreCase("20-4750SR-IM100R")) {
                scanModel = "SE4750";
            } else {
                scanModel = BarcodeService.decoder.getModel().split("-")[0];
            }
            switch (scanModel) {
                case "SE4500":
                    modelType = 200;
                    break;
                case "SE955":
                    modelType = 101;
                    break;
                case "SE965":
                    modelType = 102;
                    break;
                case "SE966":
                    modelType = 103;
                    break;
                case "SE4710":
                    modelType = 201;
                    break;
                case "SE4750":
                    modelType = 202;
                    break;
                default:
                    break;
            }
            Log.d("BarCodeService", "modelType" + modelType);
            return modelType;
        }
    }

    /**
     * Reads the app's "<package>_preferences" file into the statics and keeps the handle in prefs
     * for later writers. A non-numeric laserOnTime or output_key_mode string makes
     * Integer.parseInt throw out of this method; a bad continueInterval is only logged.
     */
    public void loadSettings() {
        prefs = appContext.getSharedPreferences(MainActivity.class.getPackage().getName()
                + "_preferences", Context.MODE_PRIVATE);

        indicatorTone = prefs.getString("enable_indicator_toneT", "NONE");

        int value = Integer.parseInt(prefs.getString("laserOnTime", "3"));

        // The reader is touched only on change, so a first load with the default 3 makes no
        // setLightLevel call.
        if (BarcodeService.laserOnTime != value) {
            BarcodeService.laserOnTime = value;
            decoder.setLightLevel(value);
        }
        if (decodeType == MODE_SOFTWARE) {
            int lightIntensity = prefs.getInt("lightIntensity", 1);
            softwareDecoder.setLightIntensity(lightIntensity);
            if (prefs.getBoolean("handsfree", false) != softwareDecoder.isHandsFreeMode()) {
                softwareDecoder.startHandsFreeDecode();
            }
            boolean mobilePhone = prefs.getBoolean("mobilePhone", false);
            softwareDecoder.setAimerEnabled(mobilePhone);
        }
        BarcodeService.volumePercent = prefs.getInt("volume", 10);
        // For example, a stored 5 requests 50 percent, which with a stream maximum of 15 sets
        // volume 7.
        setVolumePercent(BarcodeService.volumePercent * 10);

        BarcodeService.continuousScan = prefs.getBoolean("enable_continues_scanT", false);
        BarcodeService.ledIndicator = prefs.getBoolean("enable_indicator_led", false);
        BarcodeService.vibratorEnabled = prefs.getBoolean("enable_indicator_vibrator", false);
        scanKeyEnabled = prefs.getBoolean("enable_scan_key", false);

        String continuesInterval = prefs.getString("continueInterval", "");
        try {
            // An empty string keeps the previous interval.
            if (!continuesInterval.isEmpty())
                BarcodeService.continueIntervalMs = Integer.parseInt(continuesInterval);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BarcodeService.keyOutputMode = Integer.parseInt(prefs.getString(
                "output_key_mode", "0"));

        BarcodeService.dataEncoding = prefs.getString("data_encoding", "UTF8");

        BarcodeService.outputSeparator = prefs.getString("output_separator", "NULL");
        BarcodeService.autoCommit = prefs.getBoolean("enable_auto_commit", false);

        // autoCommit is loaded separately, so "NULL" with auto commit still ends output with
        // Enter.
        switch (BarcodeService.outputSeparator) {
            case "NULL":
                BarcodeService.separatorKeyCode = 0;
                break;
            case "TAB":
                BarcodeService.separatorKeyCode = KeyEvent.KEYCODE_TAB;
                break;
            case "DOT":
                BarcodeService.separatorKeyCode = KeyEvent.KEYCODE_PERIOD;
                break;
            case "STAR":
                BarcodeService.separatorKeyCode = KeyEvent.KEYCODE_STAR;
                break;
            default:
                BarcodeService.separatorKeyCode = 0;
                break;
        }

        Log.d("BarCodeService", "toneDurationMs:" + toneDurationMs + ", ledIndicator:"
                + BarcodeService.ledIndicator + ", keyOutputMode:" + BarcodeService.keyOutputMode
                + ", encode:" + BarcodeService.dataEncoding
                + ", mSepKeyCode:" + BarcodeService.separatorKeyCode);

        Log.d("BarCodeService", "indicatorTone:" + indicatorTone + "震动提示+>>>>>>" + BarcodeService.vibratorEnabled
                + "声音提示" + toneDurationMs + "连续扫描间隔" + continuesInterval + " 按键扫描： " + scanKeyEnabled);
    }

    /**
     * Applies settings from the "settingParams" bundle and does nothing if it is missing.
     * keyOutputMode comes from preferences rather than the bundle, and the current outputSeparator
     * is written back unchanged. The laser level is applied immediately; for the software reader,
     * hands-free is always saved as false.
     */
    public void applySettingsIntent(Intent intent) {
        SharedPreferences settings = appContext.getSharedPreferences(MainActivity.class.getPackage()
                .getName() + "_preferences", Context.MODE_PRIVATE);
        Bundle sBundle = intent.getBundleExtra("settingParams");
        if (sBundle != null) {
            BarcodeService.continuousScan = sBundle.getBoolean("repeat", false);
            boolean scanKey = sBundle.getBoolean("enable_scan", false);
            BarcodeService.keyOutputMode = Integer.parseInt(settings.getString("output_key_mode",
                    "0"));
            BarcodeService.ledIndicator = sBundle.getBoolean("ledIndicator", false);
            BarcodeService.vibratorEnabled = sBundle.getBoolean("vibrator", false);
            BarcodeService.continueIntervalMs = sBundle.getInt("continueInterval", 0);
            BarcodeService.dataEncoding = sBundle.getString("encode", "UTF8");
            int lightIntensity = sBundle.getInt("lightIntensity", 0);
            boolean mobilePhone = sBundle.getBoolean("mobileMode", false);
            int laserOnTime = sBundle.getInt("laserOnTime", 3);
            System.out.println("laserOnTime" + laserOnTime);
            this.indicatorTone = sBundle.getString("tone", "NONE");
            boolean defaultSettings = sBundle.getBoolean("defaultSetting", false);

            settings.edit().putString("enable_indicator_toneT", this.indicatorTone)
                    .putBoolean("enable_scan_key", scanKey)
                    .putBoolean("enable_continues_scanT", BarcodeService.continuousScan)
                    .putBoolean("enable_indicator_led", BarcodeService.ledIndicator)
                    .putBoolean("enable_indicator_vibrator", BarcodeService.vibratorEnabled)
                    .putString("output_key_mode", "" + BarcodeService.keyOutputMode)
                    .putString("data_encoding", BarcodeService.dataEncoding)
                    .putString("continueInterval", "" + BarcodeService.continueIntervalMs)
                    .putString("output_separator", BarcodeService.outputSeparator).putString("laserOnTime", "" + laserOnTime)
                    .apply();
            decoder.setLightLevel(laserOnTime);
            if (defaultSettings) {
                decoder.setDefaultParameters();
            }
            if (BarcodeService.decodeType == MODE_SOFTWARE) {
                settings.edit().putInt("lightIntensity", lightIntensity)
                        .putBoolean("handsfree", false).putBoolean("mobilePhone", mobilePhone)
                        .apply();
                softwareDecoder.setAimerEnabled(mobilePhone);
                softwareDecoder.setLightIntensity(lightIntensity);
            }
        }
    }

    /**
     * Scales percent to the music stream's range with integer math; 100 percent with a maximum of
     * 15 gives 15, and 30 percent gives 4.
     */
    public void setVolumePercent(int percent) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, percent * max / 100, 0);
    }

    /**
     * One binder instance is created lazily and returned to every client.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = new ScannerBinder();
        }
        Log.d("BarCodeService", "onBind");
        return binder;
    }

    /**
     * Order matters here: the reader must be chosen before the callbacks and notification, and
     * loadSettings must run before the binder or a decode can touch prefs.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this.getApplicationContext();
        instrumentation = new Instrumentation();

        hardwareDecoder = new HardwareReader(getApplicationContext());
        softwareDecoder = new SoftwareReader(getApplicationContext());
        // The hardware reader is opened only if the software one fails; if neither opens, the
        // process kills itself.
        if (softwareDecoder.open()) {
            decoder = softwareDecoder;
            decodeType = MODE_SOFTWARE;
            PrefsHelper.saveBooleanPref(appContext, "isSoft", true);
        } else if (hardwareDecoder.open()) {
            // Once hardware is chosen, the software reader is closed and cleared so later code
            // sees it as absent.
            if (softwareDecoder != null) {
                softwareDecoder.close();
                softwareDecoder = null;
            }
            decoder = hardwareDecoder;
            decodeType = MODE_HARDWARE;
        } else {
            Process.killProcess(Process.myPid());
        }
        PrefsHelper.saveInt(appContext, "decodeTypeI", decodeType);
        if (decoder == null) {
            decoder = hardwareDecoder;
        }

        // Setting callbacks can throw when the reader is not configured; the failure is only
        // logged and the service continues.
        try {
            decoder.setDecodeCallback(this);
            decoder.setErrorCallback(this);
        } catch (Exception e) {
            Log.d("BarCodeService", "条码串口没设置或者，条码配置问题");
        }

        decoderCallback = this;
        toneIndicator = new SoundPlayer(appContext);

        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

        IntentFilter screenOnOrOffFilter = new IntentFilter();
        screenOnOrOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenOnOrOffFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screenOnOrOffFilter);
        // Marks the service as running in preferences and announces it with a state broadcast.
        SharedPreferences prefs = getSharedPreferences(MainActivity.class.getPackage().getName()
                + "_preferences", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("enable_barcode_service", true).apply();
        Intent intent = new Intent("rain.action.SERVICE_STATE");
        intent.putExtra("serviceState", true);
        sendBroadcast(intent);
        showNotification();

        AlpsScanReceiver.getInstance().register(this);
        DecoderReceiver.getInstance().register(this);
        ScanBroadcastReceiver.getInstance().register(this);
        UhfPortReceiver.getInstance().register(this);

        loadSettings();
        ConfigStore.saveBoolean(
                this.getApplicationContext(), "enable_barcode_service", true);

        // Asks the external store service to check for updates of this package, passing 10 as the
        // interval extra.
        final Intent checkIntent = new Intent();
        checkIntent.setPackage("com.priberix.appstore");
        checkIntent.setAction("appstore.intent.action.CHECK");
        checkIntent.putExtra("packageName", getPackageName());
        checkIntent.putExtra("checkInterval", 10L);
        startService(checkIntent);

        // onCreate normally runs on the main thread; the fallback ensures the handler always has a
        // looper.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }

        // Messages with arg1 equal to 1 carry an UpdateMessage, and the dialog is shown only when
        // it has a download URL.
        handler = new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.arg1 == 1) {
                    final UpdateMessage updateMessage = (UpdateMessage) message.obj;
                    if (updateMessage.getApkDownloadUrl() != null) {
                        showUpgradeDialog(updateMessage);
                    }
                }
                return false;
            }
        });
        UpdateCheckReceiver.getInstance().register(this, handler);
        startService(new Intent(this, RegisterService.class));
    }

    /**
     * Closes and clears the readers, unregisters every receiver, removes notification 1, marks the
     * service stopped, clears the application lock and tick count, drops the client listener and
     * dismisses any update dialog.
     */
    @Override
    public void onDestroy() {
        Log.d("BarCodeService", "Service stopped");
        if (decoder != null) {
            decoder.close();
            decoder = null;
        }
        if (softwareDecoder != null) {
            softwareDecoder.close();
            softwareDecoder = null;
        }
        if (hardwareDecoder != null) {
            hardwareDecoder = null;
        }

        AlpsScanReceiver.getInstance().unregister(this);
        DecoderReceiver.getInstance().unregister(this);
        UpdateCheckReceiver.getInstance().unregister(this);
        unregisterReceiver(screenReceiver);

        ScanBroadcastReceiver.getInstance().unregister(this);
        UhfPortReceiver.getInstance().unregister(this);

        removeNotification(1);
        SharedPreferences prefs = getSharedPreferences(MainActivity.class.getPackage().getName()
                + "_preferences", Context.MODE_MULTI_PROCESS);
        prefs.edit().putBoolean("enable_barcode_service", false).apply();
        BarcodeApplication.locked = false;
        Constants.timeTickCount = 0;

        scanListener = null;

        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }

        super.onDestroy();
    }

    /**
     * Null intents or actions return START_NOT_STICKY. Known actions map to codes 0–8 and unknown
     * ones to -1, which does nothing; every handled intent returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int actionCode = -1;

        if (intent == null) {
            return Service.START_NOT_STICKY;
        }

        String action = intent.getAction();

        if (action == null) {
            return Service.START_NOT_STICKY;
        }

        Log.i("BarCodeService", "onStartCommand intent action:" + action);

        switch (action) {
            case "barcodeservice.action.UPDATE_SETTINGS": // update settings
                actionCode = 0;
                break;

            case "barcodeservice.action.FACTORY":
                actionCode = 1;
                break;
            case "barcodeservice.decoder.OPEN":
                actionCode = 2;
                break;
            case "barcodeservice.decoder.CLOSE":
                actionCode = 3;
                break;
            case "barcodeservice.decoder.SCAN":
                actionCode = 4;
                break;
            case "barcodeservice.decoder.STOP":
                actionCode = 5;
                break;
            case "barcodeservice.decoder.SAVE_IMG":
                actionCode = 6;
                break;
            case "barcodeservice.decoder.PARAMS_SETTING":
                actionCode = 7;
                break;
            case "barcodeservice.decoder.GEENK_SETTING":
                actionCode = 8;
                break;
            default:
                break;
        }

        switch (actionCode) {
            case 0: // update settings
                loadSettings();
                break;

            // Resets the reader's parameters, then reloads the stored preferences on top of them.
            case 1:
                decoder.setDefaultParameters();
                loadSettings();
                break;
            case 2:
                decoder.open();
                disableScanKey();
                break;

            case 3:
                decoder.close();
                break;

            // Stops any running decode, waits 10 ms, passes the optional "CHARSET" extra to the
            // reader, then installs this service as string callback to start the scan.
            case 4:
                decoder.stopDecode();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                decoder.setExtra(intent.getStringExtra("CHARSET"));
                decoder.setStringCallback(this);
                break;

            case 5:
                decoder.stopDecode();
                break;

            // The image path is passed on only when saving is enabled.
            case 6:
                boolean isSaveImg = intent.getBooleanExtra("ENABLE", false);
                String path = intent.getStringExtra("PATH");
                Log.i("BarCodeService", "save image ?:" + isSaveImg + "  with path:"
                        + path);
                decoder.setSaveLastImage(isSaveImg);
                if (isSaveImg)
                    decoder.setImagePath(path);
                break;

            // Both the params and the other settings action go through applySettingsIntent.
            case 7:
                applySettingsIntent(intent);
                break;

            case 8:
                applySettingsIntent(intent);
                break;
            default:
                break;
        }

        return Service.START_STICKY;
    }

    /**
     * Drops the client listener so results are no longer sent to an unbound client.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("BarCodeService", "unBind");
        scanListener = null;
        return super.onUnbind(intent);
    }
}
