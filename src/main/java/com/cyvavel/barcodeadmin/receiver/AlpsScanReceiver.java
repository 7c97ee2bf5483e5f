/*
 * Bridges scan-key broadcasts to the shared decoder held by BarcodeService. A start broadcast
 * records the scan time and, unless ScanBroadcastReceiver already holds the decoder's callback,
 * makes this receiver the callback. A stop broadcast halts decoding. Decoded text comes back
 * through onBarcode and is rebroadcast as a result intent with the barcode under the value extra.
 * Callers share one instance from getInstance, and register must run first, because onBarcode
 * needs the stored context to send anything.
 */
package com.cyvavel.barcodeadmin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cyvavel.barcodeadmin.reader.ReaderBase;
import com.cyvavel.barcodeadmin.service.BarcodeService;

public class AlpsScanReceiver extends BroadcastReceiver implements ReaderBase.StringCallback {

    private static AlpsScanReceiver instance = null;

    public AlpsScanReceiver()
    {
        startScanAction = "android.intent.action.BARCODESTARTSCAN";
        stopScanAction = "android.intent.action.BARCODESTOPSCAN";

        resultAction = "android.intent.action.SCANRESULT";
        valueExtraKey = "value";

        outputAction = "android.intent.action.BARCODEOUTPUT";
        outputActionAlias = "android.intent.action.BARCODEOUTPUT";
    }
    private final String startScanAction;
    private final String stopScanAction;
    private final String resultAction;
    private final String valueExtraKey;
    private final String outputAction;
    private final String outputActionAlias;

    private String lastAction = "";
    private Context context = null;

    public static AlpsScanReceiver getInstance(){
        if(instance == null)
            instance = new AlpsScanReceiver();
        return instance;
    }

    /**
     * Stores the context for later result broadcasts, then registers the shared instance for the
     * start, stop and output actions. The result action is not in the filter, so this receiver
     * never hears its own result broadcasts.
     */
    public Intent register(Context context){
        this.context = context;
        Log.i("alpsScanReceiver", "Register for " + context.getClass());
        //将广播action添加进IntentFilter
        IntentFilter filter = new IntentFilter();
        filter.addAction(startScanAction);
        filter.addAction(stopScanAction);
        filter.addAction(outputAction);

        //注册广播接收器
        return this.context.registerReceiver(getInstance(), filter);
    }


    @Override
    public void onBarcode(String data) {
        // Until register has run, a decoded barcode is only logged and then dropped.
        if(context==null)
            Log.e("alpsScanReceiver", "Receiver hasn't registered!");
        else {
            Log.i("alpsScanReceiver", context.getClass() + " onDecodeResult: " + data);
            Intent resultIntent = new Intent(AlpsScanReceiver.this.resultAction);
            resultIntent.putExtra(AlpsScanReceiver.this.valueExtraKey, data);
            context.sendBroadcast(resultIntent);
        }
    }

    public void unregister(Context context) {
        // Only the context that registered can unregister. A call from any other context is
        // ignored and leaves both the registration and the stored context in place.
        if ( this.context == context ) {
            context.unregisterReceiver(this);
            this.context = null;
        }
    }

    @Override
//    onReceive接收广播
    public void onReceive(Context context, Intent intent) {

        lastAction = intent.getAction();
        Log.d("alpsScanReceiver", "onReceive action:" + lastAction);
         // Actions are matched case-insensitively against the configured names.
         if(lastAction.equalsIgnoreCase(outputAction)){

            // The output broadcast is only logged. Its int extra is looked up under the action
            // string itself and reads 0 when absent.
            Log.d("alpsScanReceiver", "scan result broadcasting or not:" + intent.getIntExtra(outputAction, 0));

        }else if(lastAction.equalsIgnoreCase(startScanAction)){
             // The start time is recorded for the service even when the callback below is not
             // switched over.
             BarcodeService.lastScanTime = System.currentTimeMillis();
            // ScanBroadcastReceiver gets the same broadcast: only one of the two may start the decode
            if(BarcodeService.decoder != null && BarcodeService.decoder.stringCallback != ScanBroadcastReceiver.getInstance()) {
                // With this receiver as the callback, decoded results arrive in onBarcode above.
                BarcodeService.decoder.setStringCallback(this);
            }
        }else {

            if(lastAction.equalsIgnoreCase(stopScanAction)) {

                // The decoder is null until the service has created one, and in that case the stop
                // is skipped.
                if (BarcodeService.decoder != null) {
                    BarcodeService.decoder.stopDecode();
                }

            }
        }
    }
}
