/*
 * Started service that maps older-style command intents onto BarcodeService's shared static state.
 * Two action names carry a string command in KEY_ACTION, and an intent with no extras counts as
 * INIT. These commands set the separator key, tone length, key output mode, encoding and LED
 * fields, or open, close or stop the decoder. DOWN makes this service the decoder callback, so
 * onBarcode then broadcasts every result. A third action only rebroadcasts a barcode string it is
 * given. Each start command is handled once, synchronously.
 */
package com.cyvavel.barcodeadmin.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import com.cyvavel.barcodeadmin.reader.ReaderBase;
import com.cyvavel.util.ConfigStore;

public class legacyBarcodeService extends Service implements ReaderBase.StringCallback {
    private String tag = "legacyBarcodeService";
    public String barcode2dAction = "com.hyipc.core.service.barcode.BarcodeService2D";
    public String serviceAction = "legacyBarcodeService.ACTION";
    public String actionExtraKey = "KEY_ACTION";
    public String barcodeBroadcastAction = "action_barcode_broadcast";
    public String barcodeStringKey = "key_barcode_string";

    protected void handleIntent(Intent intent) {
        if (intent == null) {
            return; // Just in case.
        }

        String action = intent.getAction();
        Log.i(tag, "onHandleIntent Intent:" + intent + ", Action: " + action);

        if (barcode2dAction.equals(action) || serviceAction.equals(action)) {
            String extra;
            Bundle bundle = intent.getExtras();
            // A bare intent with no extras acts as INIT and opens the decoder if it already
            // exists.
            if (bundle == null) {
                extra = "INIT";
            } else {
                extra = bundle.getString(actionExtraKey);
            }
            Log.i(tag, "onHandleIntent Action:" + action + ", Extra: " + extra);
            // Extras without KEY_ACTION give null, and the command is ignored.
            if (extra == null) {
                return;
            }
            // For example, "RINGTONE=abc" stores "abc" and then goes on into the command chain. No
            // command matches it there, so only the decoder start below can still happen.
            if (extra.startsWith("RINGTONE=")) {
                BarcodeService.callerName = extra.substring("RINGTONE=".length());
            }

            Log.i(tag, "BarcodeService mDecoder:" + BarcodeService.decoder);
            if (BarcodeService.decoder == null) {
                // The service starts later, so commands that need the decoder do nothing for this
                // intent unless it was already set. Commands that only set static fields still
                // take effect.
                startService(new Intent(this, BarcodeService.class));
            }
            // Commands match without regard to case, so "init" and "INIT" act alike.
            if (extra.equalsIgnoreCase("INIT")) { // Init scanner.
                Log.i(tag, "init");
                if (BarcodeService.decoder != null) {
                    BarcodeService.decoder.open();
                }
            } else if (extra.equalsIgnoreCase("UP")) { // Stop scanning.
                if (BarcodeService.decoder != null) {
                    BarcodeService.decoder.stopDecode();
                }
            } else if (extra.equalsIgnoreCase("DOWN")) { // Start scanning.
                if (BarcodeService.decoder != null) {
                    BarcodeService.decoder.setStringCallback(this);
                }
            } else if (extra.equalsIgnoreCase("SEP=ENTER")) { // Separator.
                BarcodeService.separatorKeyCode = KeyEvent.KEYCODE_ENTER;
            } else if (extra.equalsIgnoreCase("SEP=TAB")) { // Separator.
                BarcodeService.separatorKeyCode = KeyEvent.KEYCODE_TAB;
            } else if (extra.equalsIgnoreCase("SEP=NONE")) { // Separator.
                // SEP=NONE stores 0 in place of a key code.
                BarcodeService.separatorKeyCode = 0;
            } else if (extra.equalsIgnoreCase("SEP=DOT")) { // Separator.
                BarcodeService.separatorKeyCode = KeyEvent.KEYCODE_PERIOD;
            } else if (extra.equalsIgnoreCase("SEP=STAR")) { // Separator.
                BarcodeService.separatorKeyCode = KeyEvent.KEYCODE_STAR;
            } else if (extra.equalsIgnoreCase("TONE=20")) { // Tone for barcode
                // Only 0, 20, 50 and 100 are accepted; any other value, such as TONE=30, matches
                // nothing and changes nothing.
                BarcodeService.toneDurationMs = 20;
            } else if (extra.equalsIgnoreCase("TONE=50")) { // Tone for barcode
                BarcodeService.toneDurationMs = 50;
            } else if (extra.equalsIgnoreCase("TONE=100")) { // Tone for barcode
                BarcodeService.toneDurationMs = 100;
            } else if (extra.equalsIgnoreCase("TONE=0")) { // Tone for barcode
                BarcodeService.toneDurationMs = 0;
            } else if (extra.equalsIgnoreCase("POWER=ON")) { // Power on scanner.
                if (BarcodeService.decoder != null) {
                    BarcodeService.decoder.open();
                }
            } else if (extra.equalsIgnoreCase("POWER=OFF")) { // Power off scanner.
                if (BarcodeService.decoder != null) {
                    BarcodeService.decoder.close();
                }
            } else if (extra.equalsIgnoreCase("EMULATOR_KEY=ON")) { // Key emulator enable.
                // ON stores 2 and OFF stores 0; these commands never set any other mode.
                BarcodeService.keyOutputMode = 2;
            } else if (extra.equalsIgnoreCase("EMULATOR_KEY=OFF")) { // Key emulator disable.
                BarcodeService.keyOutputMode = 0;
            } else if (extra.equalsIgnoreCase("ENCODE=UTF8")) {
                // The stored names are "UTF8" and "GBK", exactly as written here.
                BarcodeService.dataEncoding = "UTF8";
            } else if (extra.equalsIgnoreCase("ENCODE=GBK")) {
                BarcodeService.dataEncoding = "GBK";
            } else if (extra.equalsIgnoreCase("BARCODE=1D")) {
            } else if (extra.equalsIgnoreCase("BARCODE=2D")) {
            } else if (extra.equalsIgnoreCase("LED=ON")) { // Set indicator LED.
                BarcodeService.ledIndicator = true;
            } else if (extra.equalsIgnoreCase("LED=OFF")) { // Turn off indicator LED.
                BarcodeService.ledIndicator = false;
            } else if (extra.equalsIgnoreCase("GET_PICTURE")) {
                // The choice is also kept in ConfigStore's static field and saved under
                // "getLastDecodeImage", so it is recorded even while the decoder is null.
                if (BarcodeService.decoder != null) {
                    BarcodeService.decoder.setSaveLastImage(true);
                }
                ConfigStore.lastDecodeImageEnabled = true;
                ConfigStore.saveBoolean(getApplicationContext(), "getLastDecodeImage", true);
            } else if (extra.equalsIgnoreCase("NOT_GET_PICTURE")) {
                if (BarcodeService.decoder != null) {
                    BarcodeService.decoder.setSaveLastImage(false);
                }
                ConfigStore.lastDecodeImageEnabled = false;
                ConfigStore.saveBoolean(getApplicationContext(), "getLastDecodeImage", false);
            }

        } else if (barcodeBroadcastAction.equals(action)) {
            // Copies the given string into both result keys as a String. The outgoing broadcast
            // has the same action name as the incoming service intent, but it is a broadcast, so
            // it does not come back to this service.
            Intent i = new Intent("action_barcode_broadcast");
            i.putExtra("key_barcode", intent.getExtras().getString(barcodeStringKey));
            i.putExtra("key_barcode_string", intent.getExtras().getString(barcodeStringKey));
            sendBroadcast(i);
        }
    }

    @Override
    public void onBarcode(String barcode) {
        Intent intent = new Intent("action_barcode_broadcast");
        // key_barcode carries the text as bytes in the default charset, while key_barcode_string
        // carries the String.
        intent.putExtra("key_barcode", barcode.getBytes());
        intent.putExtra("key_barcode_string", barcode);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);

        // The system does not recreate the service after killing it; only a new start command
        // brings it back.
        return START_NOT_STICKY;
    }
}
