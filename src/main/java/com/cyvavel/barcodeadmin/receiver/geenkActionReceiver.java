/*
 * Handles a second family of scanner-control broadcasts. Each broadcast first makes sure
 * BarcodeService is running, and the action is ignored while the service's decoder is still null.
 * A scan switch either opens the decoder and forces several preferences and static service flags
 * off, or closes it. Start-scan makes this object the decoder callback, so onBarcode broadcasts
 * results as bytes. Other actions toggle last-image saving, pass home-key and status-bar switches
 * on under another action prefix, or set the system clock. The context saved in onReceive is
 * reused by onBarcode and requestSettingsUpdate, so both need at least one earlier broadcast.
 */
package com.cyvavel.barcodeadmin.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.cyvavel.barcodeadmin.BarcodeApplication;
import com.cyvavel.barcodeadmin.MainActivity;
import com.cyvavel.barcodeadmin.reader.ReaderBase;
import com.cyvavel.barcodeadmin.service.BarcodeService;

import java.util.List;

public class geenkActionReceiver extends BroadcastReceiver implements ReaderBase.StringCallback {
    /**
     * The context of the most recent onReceive; null until the first broadcast arrives.
     */
    private Context context;
    private String action = "";
    private final String scanSwitchAction = "com.geenk.action.SCAN_SWITCH";
    private final String extraKey = "extra";
    private final int switchOnValue = 1;
    private final int switchOffValue = 0;
    /**
     * Neither on nor off, so a scan-switch broadcast without the extra matches no case and does
     * nothing.
     */
    private final int switchDefaultValue = 2;
    private final String startScanAction = "com.geenk.action.START_SCAN";
    private final String stopScanAction = "com.geenk.action.STOP_SCAN";
    private final String getScanDataAction = "com.geenk.action.GET_SCANDATA";
    private final String dataKey = "data";
    private final String homekeySwitchAction = "com.geenk.action.HOMEKEY_SWITCH_STATE";
    private final String homekeyEnableKey = "enable";
    private final String statusbarSwitchAction = "com.geenk.action.STATUSBAR_SWITCH_STATE";
    private final String statusbarEnableKey = "enable";
    private final String setDatetimeAction = "com.geenk.action.SET_DATETIME";
    private final String datetimeKey = "datetime";
    private final String getPictureAction = "com.geenk.action.GET_PICTURE";
    private final String pictureEnableKey = "enable";

    /**
     * Looks for an exact class-name match in the running-services list and returns false for an
     * empty list. On newer Android versions that list holds only the caller's own services, which
     * still covers BarcodeService here.
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)
                mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Targets the package named after MainActivity's Java package. It uses the saved context, so
     * it works only after onReceive has run.
     */
    public void requestSettingsUpdate() {
        Intent intent = new Intent("barcodeservice.action.UPDATE_SETTINGS");
        intent.setPackage(MainActivity.class.getPackage().getName());
        context.startService(intent);
    }

    @Override
    public void onBarcode(String barcode) {
        if (this.context == null) {
            Log.e("geenkActionReceiver", "Receiver hasn't registered!");
        } else {
            Log.i("geenkActionReceiver", context.getClass() + " onDecodeResult: " + barcode);
            Intent intent = new Intent(getScanDataAction);
            // The barcode travels as a byte array in the platform default charset, which is UTF-8
            // on Android, not as a String.
            intent.putExtra(dataKey, barcode.getBytes());
            this.context.sendBroadcast(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Saved so that results the decoder delivers later through onBarcode can be broadcast.
        this.context = context;

        action = intent.getAction();
        Log.d("geenkActionReceiver", "onReceive action:" + action);
        // startService returns at once and the service starts later, so this same broadcast is
        // handled only if the decoder was already set.
        if (!isServiceRunning(context, BarcodeService.class.getName())) {
            Log.d("geenkActionReceiver", "onReceive service is gone.");
            context.startService(new Intent(context, BarcodeService.class));
        }
        // Every action stops here while the decoder is null, including the clock, home-key and
        // status-bar ones that do not use it.
        if (BarcodeService.decoder == null)
            return;

        if (action.equalsIgnoreCase(scanSwitchAction)) {
            // A missing extra gives 2, which falls to the default case.
            int value = intent.getIntExtra(extraKey, switchDefaultValue);
            switch (value) {
                case switchOnValue:
                    if (BarcodeService.decoder != null) {
                        // Opening the scanner also turns off the scan key, continuous scan, key
                        // output and auto commit, and sets the key output mode to "0". apply
                        // changes the in-memory preferences at once, so the service sees the new
                        // values when it reloads them.
                        BarcodeService.decoder.open();
                        // change settings
                        context.getSharedPreferences(MainActivity.class.getPackage().getName() + "_preferences", Context.MODE_PRIVATE).edit()
                            .putBoolean("enable_scan_key", false)
                            .putBoolean("enable_continues_scanT", false)
                            .putBoolean("enable_output_key_action", false)
                            .putString("output_key_mode", "0")
                            .putBoolean("enable_auto_commit", false)
                            .apply();
                        // Nothing in this receiver clears locked. Switching off only closes the
                        // decoder and keeps these settings.
                        BarcodeApplication.locked = true;
                        // The static flags are set directly as well, so the running service
                        // changes before it reloads the settings.
                        BarcodeService.continuousScan = false;
                        BarcodeService.autoCommit = false;
                        requestSettingsUpdate();
                    }
                    break;
                case switchOffValue:
                    if (BarcodeService.decoder != null) {
                        BarcodeService.decoder.close();
                    }
                    break;
                default:
                    break;
            }
        } else if (action.equalsIgnoreCase(startScanAction)) {
            BarcodeService.lastScanTime = System.currentTimeMillis();
            if (BarcodeService.decoder != null) {
                BarcodeService.decoder.setStringCallback(this);
            }
        } else if (action.equalsIgnoreCase(stopScanAction)) {
            if (BarcodeService.decoder != null) {
                BarcodeService.decoder.stopDecode();
            }
        } else if (action.equalsIgnoreCase(getPictureAction)) {
            Bundle extras = intent.getExtras();
            // Missing extras read as false, which turns last-image saving off.
            boolean isEnable = extras != null && extras.getBoolean(pictureEnableKey);
            if (BarcodeService.decoder != null) {
                BarcodeService.decoder.setSaveLastImage(isEnable);
            }
        } else if (action.equalsIgnoreCase(homekeySwitchAction)) {
            // When extras are null, getBoolean throws, and the catch only logs it, so nothing is
            // forwarded.
            try {
                Bundle extras = intent.getExtras();
                boolean isEnable = extras.getBoolean(homekeyEnableKey);
                Intent forwardIntent = new Intent("com.yto.action.HOMEKEY_SWITCH_STATE");
                forwardIntent.putExtra(homekeyEnableKey, isEnable);
                context.sendBroadcast(forwardIntent);
            } catch (Exception e) {
                Log.e("geenkActionReceiver", "homekey_switch", e);
            }
        } else if (action.equalsIgnoreCase(statusbarSwitchAction)) {
            Bundle extras = intent.getExtras();
            boolean isEnable = extras != null && extras.getBoolean(statusbarEnableKey);
            Intent forwardIntent = new Intent("com.yto.action.STATUSBAR_SWITCH_STATE");
            forwardIntent.putExtra("enable", isEnable);
            context.sendBroadcast(forwardIntent);
        } else if (action.equalsIgnoreCase(setDatetimeAction)) {
            Bundle extras = intent.getExtras();
            // Missing extras give 0, and any time at or below zero leaves the clock unchanged.
            // SystemClock.setCurrentTimeMillis succeeds only when the app holds the system time
            // permission.
            long time = extras != null ? extras.getLong(datetimeKey) : 0;
            if (time > 0) {
                Log.d("geenkActionReceiver", "time=" + time);
                SystemClock.setCurrentTimeMillis(time);
            }
        }
    }
}
