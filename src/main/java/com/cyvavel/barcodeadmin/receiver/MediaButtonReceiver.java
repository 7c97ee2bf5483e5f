/*
 * Maps hardware key presses, delivered as media-button broadcasts, to scans on the shared decoder
 * held by BarcodeService. Each key event is checked against a master switch and per-key switches
 * read fresh from shared preferences. It is then handled according to the trigger-method
 * preference. Method "1" restarts a scan on each fresh key-down. Method "0" starts a scan on
 * key-down and stops it on key-up, except after a long press. The decoder reports through
 * onBarcode, which forwards to ScanBroadcastReceiver when that receiver has scanning enabled, and
 * otherwise sends two result broadcasts itself.
 */
package com.cyvavel.barcodeadmin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;

import com.cyvavel.barcodeadmin.MainActivity;
import com.cyvavel.barcodeadmin.reader.ReaderBase;
import com.cyvavel.barcodeadmin.service.BarcodeService;

public class MediaButtonReceiver extends BroadcastReceiver implements ReaderBase.StringCallback {

    /**
     * Static, so its value is shared across every receiver object. Trigger method "1" sets it on
     * key-up and checks it on key-down.
     */
    private static boolean scanReady = true;
    private Context context = null;

    private static KeyEvent lastKeyEvent = null;

    private int defaultKeyCode = KeyEvent.KEYCODE_F5;

    /**
     * Instance fields, unlike scanReady. Their values only carry over between events that reach
     * the same receiver object.
     */
    boolean scanIdle = true;
    /**
     * Set by a repeated key-down or by the long-press flag. The next key-up in trigger method "0"
     * clears it and skips stopDecode.
     */
    private boolean longPressed;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("MediaButtonReceiver", "media_buttion get intent: "+intent.getAction());

        // Only media-button broadcasts are handled. The context is kept so onBarcode can send
        // results later.
        if(intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)){
            this.context = context;
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // An intent without a key event extra is ignored entirely.
            if(event != null) {
                Log.i("MediaButtonReceiver", event.toString());
                // Preferences are read on every event, so a changed setting takes effect on the
                // next key press.
                SharedPreferences sharedPreferences = context.getSharedPreferences(MainActivity.class.getPackage().getName() + "_preferences", Context.MODE_PRIVATE);
                // Every switch defaults to false, so with nothing stored, no key starts a scan.
                boolean support_key_event = sharedPreferences.getBoolean("enable_scan_key", false);

                boolean support_key_shot = sharedPreferences.getBoolean("enable_scan_key_shot", false);
                boolean support_key_side_right_up = sharedPreferences.getBoolean("enable_scan_key_side_right_up", false);
                boolean support_key_side_right_down = sharedPreferences.getBoolean("enable_scan_key_side_right_down", false);
                boolean support_key_side_left = sharedPreferences.getBoolean("enable_scan_key_side_left", false);
                boolean support_key_trigger = sharedPreferences.getBoolean("enable_scan_key_trigger", false);
                boolean support_key_focus = sharedPreferences.getBoolean("enable_scan_key_scan", false);
                boolean support_key_side_right = sharedPreferences.getBoolean("enable_scan_key_side_right", false);
                boolean support_key_side_left_up = sharedPreferences.getBoolean("enable_scan_key_side_left_up", false);
                boolean support_key_side_left_down = sharedPreferences.getBoolean("enable_scan_key_side_left_down", false);
                boolean support_key_f1 = sharedPreferences.getBoolean("enable_scan_key_f1", false);
                boolean support_key_f2 = sharedPreferences.getBoolean("enable_scan_key_f2", false);
                boolean support_key_f3 = sharedPreferences.getBoolean("enable_scan_key_f3", false);
                boolean support_key_f4 = sharedPreferences.getBoolean("enable_scan_key_f4", false);


                if (support_key_event) {
                    boolean key_event = false;
                    // Switches and key codes are many-to-many. For example, F7 fires when any of
                    // the focus, shot or side-left-up switches is on, and enabling side-left alone
                    // arms CTRL_LEFT, F6 and F4. A key code with no case leaves key_event false.
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_CTRL_LEFT:
                            key_event = support_key_side_left;
                            break;
                        case KeyEvent.KEYCODE_F7:
                            key_event = support_key_focus | support_key_shot | support_key_side_left_up;
                            Log.d("MediaButtonReceiver", "key open");
                            break;
                        case KeyEvent.KEYCODE_F5:
                            key_event = support_key_trigger | support_key_side_right_down | support_key_side_right;
                            break;
                        case KeyEvent.KEYCODE_F1:
                            key_event = support_key_f1;
                            Log.d("MediaButtonReceiver", "key open");
                            break;
                        case KeyEvent.KEYCODE_INFO:
                            key_event = support_key_shot | support_key_focus;
                            Log.d("MediaButtonReceiver", "key oppen" + event.getKeyCode());
                            break;
                        case KeyEvent.KEYCODE_F6:
                            key_event = support_key_side_right_up | support_key_side_left;
                            break;
                        case KeyEvent.KEYCODE_F2:
                            key_event = support_key_f2;
                            break;
                        case KeyEvent.KEYCODE_F3:
                            key_event = support_key_f3;
                            break;
                        case KeyEvent.KEYCODE_F4:
                            key_event = support_key_side_left | support_key_f4;
                            break;
                        case KeyEvent.KEYCODE_CTRL_RIGHT:
                            key_event = support_key_side_right_up;
                            break;
                        case KeyEvent.KEYCODE_F8:
                            key_event = support_key_side_left_down;
                            break;
                    }

                    Log.i("MediaButtonReceiver", "keyEnabled: " + String.valueOf(key_event));
                    if (key_event) {
                        sharedPreferences.getString("enable_indicator_toneT", "none");

                        // The trigger method is a string preference that defaults to "1". Any
                        // value other than "1" or "0" leaves an enabled key doing nothing.
                        String key_trigger_method = sharedPreferences.getString("key_trigger_method", "1");
                        Log.d("MediaButtonReceiver", "key_trigger_method" + key_trigger_method);
                        if (key_trigger_method.equals("1")) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                scanReady = true;
                                Log.d("MediaButtonReceiver", "action_up");
                            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                Log.d("MediaButtonReceiver", "action_down");
                                // Repeat count 0 limits this to the initial press. Auto-repeat
                                // events from a held key are skipped, so one press sets the
                                // callback once.
                                if (scanReady && BarcodeService.decoder != null && event.getRepeatCount() == 0) {
                                    // Any running decode is stopped first. After a 5 ms pause on
                                    // this thread, this receiver is set as the callback, so
                                    // results reach onBarcode. Key-up never stops the scan in this
                                    // mode.
                                    BarcodeService.decoder.stopDecode();
                                    try {
                                        Thread.sleep(5);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    BarcodeService.decoder.setStringCallback(this);
                                }
                            }

                        }else if (key_trigger_method.equals("0")){
                            // Breaking out of this labelled block skips everything after the
                            // break, including the FLAG_LONG_PRESS check at the end.
                            keyup_methord: {
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    scanReady = true;
                                    Log.d("MediaButtonReceiver", "action_up");
                                    try {
                                        // Reset on every key-up, including the end of a long
                                        // press, so the next key-down can set the callback again.
                                        scanIdle = true;
                                        Log.d("getBarcode", "onKeyUp: ");
                                        // Trace of a held key: the first down has repeat 0, sets
                                        // the callback and clears scanIdle; a later down has
                                        // repeat 1, sets longPressed and breaks; the key-up clears
                                        // longPressed and skips stopDecode. The scan started by a
                                        // long press is therefore left running, while a short tap
                                        // reaches stopDecode on release.
                                        if (longPressed){
                                            longPressed = false;
                                            break keyup_methord;
                                        }
                                        if (BarcodeService.decoder != null) {
                                            BarcodeService.decoder.stopDecode();
                                            Log.d("getBarcode", "结束扫描");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    Log.d("MediaButtonReceiver", "action_down");
                                    Log.d("press", "onKeyDown: ");
                                    if (event.getRepeatCount() == 0) {
                                        event.startTracking();
                                        Log.d("timesssssss", System.currentTimeMillis()+"");
                                        longPressed = false;
                                    }else {
                                        longPressed = true;
                                    }

                                    if (longPressed){
                                        break keyup_methord;
                                    }
                                    // scanIdle blocks a second callback set until a key-up resets
                                    // it.
                                    if (BarcodeService.decoder!= null && scanIdle){
                                        BarcodeService.decoder.setStringCallback(this);
                                        scanIdle = false;
                                    }
                                }
                                // Events that did not break out above and carry FLAG_LONG_PRESS
                                // also mark a long press, which the next key-up consumes.
                                if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
                                    longPressed = true;
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    @Override
    public void onBarcode(String data) {
        System.out.println("data on mediaButtonReceiver" + data);
        // When ScanBroadcastReceiver has scanning enabled, the data goes only to it and none of
        // the broadcasts below are sent.
        if(ScanBroadcastReceiver.getInstance().scanEnabled)
            ScanBroadcastReceiver.getInstance().onBarcode(data);
        else {
            // Two broadcasts carry the same text. This one has the string under DATA; the second
            // has both a byte form and a string form.
            Intent resultIntent = new Intent("barcodeservice.decoder.RESULT");
            resultIntent.putExtra("DATA", data);
            // The context is null if no media-button event has reached this object yet.
            if(context==null)
                Log.e("MediaButtonReceiver", "Receiver hasn't registered!");
            else {
                context.sendBroadcast(resultIntent);
                Intent broadcast2 = new Intent("action_barcode_broadcast");
                // getBytes with no argument uses the platform default charset, which is UTF-8 on
                // Android.
                broadcast2.putExtra("key_barcode", data.getBytes());
                broadcast2.putExtra("key_barcode_string", data);
                context.sendBroadcast(broadcast2);
            }
        }
    }

}
