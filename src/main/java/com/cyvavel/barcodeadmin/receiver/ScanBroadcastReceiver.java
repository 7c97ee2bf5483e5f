/*
 * Keeps one shared receiver that turns system-style barcode broadcasts into scanner actions and
 * settings changes, and sends decoded barcodes back out as a result broadcast. A caller registers
 * it with register(context). That stores the context and listens for the scan, beep, vibrate,
 * start, stop and output actions. unregister detaches it only when given that same context. A
 * start-scan broadcast makes this object the decoder's string callback, so the decoder later calls
 * onBarcode, which broadcasts the text under the "value" extra. Scan, beep and vibrate broadcasts
 * write a preference and then start the settings-update service so it applies the new value.
 */
package com.cyvavel.barcodeadmin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyvavel.barcodeadmin.MainActivity;
import com.cyvavel.barcodeadmin.reader.ReaderBase;
import com.cyvavel.barcodeadmin.service.BarcodeService;

public class ScanBroadcastReceiver extends BroadcastReceiver implements ReaderBase.StringCallback {
    private String tag = "iScanReceiver";
    private final String scanAction = "android.intent.action.BARCODESCAN";
    private final String scanActionAlt = "android.intent.action.BARCODESCAN";
    private final String startScanAction = "android.intent.action.BARCODESTARTSCAN";
    private final String stopScanAction = "android.intent.action.BARCODESTOPSCAN";
    private final String scanResultAction = "android.intent.action.SCANRESULT";
    private final String valueExtraKey = "value";
    private final String beepAction = "android.intent.action.BEEP";
    private final String beepActionAlt = "android.intent.action.BEEP";
    private final String vibrateAction = "android.intent.action.VIBRATE";
    private final String vibrateActionAlt = "android.intent.action.VIBRATE";
    private final String barcodeOutputAction = "android.intent.action.BARCODEOUTPUT";
    private final String barcodeOutputActionAlt = "android.intent.action.BARCODEOUTPUT";
    private String lastAction = "";
    /**
     * Public and static so other code can read it; rewritten by every scan-enable broadcast, where
     * a missing extra counts as true.
     */
    public static Boolean scanEnabled = false;

    private static ScanBroadcastReceiver instance = null;

    /**
     * Creates the shared receiver lazily on first call. register passes this shared instance, not
     * this, to the platform.
     */
    public static ScanBroadcastReceiver getInstance() {
        if (instance == null)
            instance = new ScanBroadcastReceiver();
        return instance;
    }

    /**
     * Set by register and cleared by unregister; onBarcode can broadcast only while it is set.
     */
    private Context context = null;

    /**
     * Returns whatever registerReceiver returns, which is a matching sticky broadcast or null. The
     * result action is not in the filter, so the receiver never gets its own scan-result
     * broadcasts back.
     */
    public Intent register(Context context) {
        this.context = context;
        Log.i(tag, "Register for " + context.getClass());

        IntentFilter filter = new IntentFilter();
        filter.addAction(scanAction);
        filter.addAction(beepAction);
        filter.addAction(vibrateAction);
        filter.addAction(startScanAction);
        filter.addAction(stopScanAction);
        filter.addAction(barcodeOutputAction);
        return this.context.registerReceiver(getInstance(), filter);
    }

    @Override
    public void onBarcode(String barcode) {
        // A result that arrives before register or after unregister is only logged and then
        // dropped.
        if (this.context == null) {
            Log.e(tag, "Receiver hasn't registered!");
        } else {
            Log.i(tag, context.getClass() + " onDecodeResult: " + barcode);
            Intent intent = new Intent(scanResultAction);
            intent.putExtra(valueExtraKey, barcode);
            this.context.sendBroadcast(intent);
        }
    }

    public void unregister(Context context) {
        // Compares by identity, so a call with a different context leaves the registration alone.
        // That skips unregisterReceiver, which throws when the receiver was never registered with
        // that context.
        if (this.context == context) {
            context.unregisterReceiver(this);
            this.context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        lastAction = intent.getAction();
        Log.d(tag, "onReceive action:" + lastAction);
        if (lastAction.equalsIgnoreCase(barcodeOutputAction)) {
            // The flag is read from an extra whose key is the action name itself, defaulting to 0;
            // it is only logged.
            int isEnable = intent.getIntExtra(barcodeOutputAction, 0);
            Log.d(tag, "scan result broadcasting or not:" + isEnable);
        } else if (lastAction.equalsIgnoreCase(startScanAction)) {
            // The scan time is stamped even when no decoder exists yet.
            BarcodeService.lastScanTime = System.currentTimeMillis();
            // AlpsScanReceiver gets the same broadcast: only one of the two may start the decode
            if (BarcodeService.decoder != null && BarcodeService.decoder.stringCallback != AlpsScanReceiver.getInstance()) {
                // Once this object holds the callback, decode results come back through onBarcode
                // and go out as a scan-result broadcast.
                BarcodeService.decoder.setStringCallback(this);
            }
        } else if (lastAction.equalsIgnoreCase(stopScanAction)) {
            if (BarcodeService.decoder != null) {
                BarcodeService.decoder.stopDecode();
            }
        } else if (lastAction.equalsIgnoreCase(scanAction)) {
            // The extra is keyed by the action name; a bare scan broadcast with no extra turns
            // scanning on.
            scanEnabled = intent.getBooleanExtra(scanAction, true);
            Log.d(tag, scanAction + " value:" + scanEnabled);
            // The file name is built from MainActivity's Java package, so all three branches write
            // to the same preferences file.
            SharedPreferences sp = context.getSharedPreferences(MainActivity.class.getPackage().getName() + "_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("enable_scan_key", scanEnabled);
            // commit writes synchronously, so the value is stored before the service is asked to
            // reread the settings.
            spe.commit();
            // setPackage makes the service intent explicit; newer Android versions reject implicit
            // service intents.
            context.startService(new Intent("barcodeservice.action.UPDATE_SETTINGS").setPackage(context.getPackageName()));
        } else if (lastAction.equalsIgnoreCase(beepAction)) {
            // A missing extra means no tone, stored as the "NONE" tone name.
            Boolean soundEnable = intent.getBooleanExtra(beepAction, false);
            Log.d(tag, beepAction + " value:" + soundEnable);
            SharedPreferences sp = context.getSharedPreferences(MainActivity.class.getPackage().getName() + "_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putString("enable_indicator_toneT", soundEnable ? "ROCKET" : "NONE");
            spe.commit();
            context.startService(new Intent("barcodeservice.action.UPDATE_SETTINGS").setPackage(context.getPackageName()));
        } else if (lastAction.equalsIgnoreCase(vibrateAction)) {
            // A missing extra turns vibration off.
            Boolean vibrateEnable = intent.getBooleanExtra(vibrateAction, false);
            Log.d(tag, vibrateAction + " value:" + vibrateEnable);
            SharedPreferences sp = context.getSharedPreferences(MainActivity.class.getPackage().getName() + "_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("enable_indicator_vibrator", vibrateEnable);
            spe.commit();
            context.startService(new Intent("barcodeservice.action.UPDATE_SETTINGS").setPackage(context.getPackageName()));
        }
    }
}
