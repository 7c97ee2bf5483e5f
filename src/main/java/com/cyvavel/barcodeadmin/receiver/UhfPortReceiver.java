/*
 * Opens or closes the shared decoder held by BarcodeService in response to two broadcast actions,
 * and does nothing if no decoder exists yet. Callers share a singleton registered at runtime with
 * the context passed to register. It implements the barcode callback, but onBarcode ignores any
 * data delivered to it.
 */
package com.cyvavel.barcodeadmin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cyvavel.barcodeadmin.reader.ReaderBase;
import com.cyvavel.barcodeadmin.service.BarcodeService;

public class UhfPortReceiver extends BroadcastReceiver implements ReaderBase.StringCallback {

    private static UhfPortReceiver instance = null;

    private Context context = null;

    /**
     * Plain action strings with no package prefix, matched exactly by equals in onReceive.
     */
    public String portOnAction = "portOn";
    public String portOffAction = "portOff";

    public static UhfPortReceiver getInstance(){
        if(instance == null)
            instance = new UhfPortReceiver();
        return instance;
    }

    /**
     * Keeps the context and registers the shared instance for both port actions.
     */
    public Intent register(Context context){
        this.context = context;
        Log.i("UhfCloseReceiver", "Register for " + context.getClass());

        IntentFilter filter = new IntentFilter();
        filter.addAction(portOffAction);
        filter.addAction(portOnAction);

        return this.context.registerReceiver(getInstance(), filter);
    }

    public void unregister(Context context){
        // Only the stored context can unregister; a call from any other context is ignored.
        if(this.context == context){
            context.unregisterReceiver(this);
            this.context = null;
        }
    }

    @Override
    public void onBarcode(String data) {

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action != null) {
            this.context = context;
            Log.i("UhfCloseReceiver", "onStartCommand intent action:" + action);

            // Port on opens the decoder and port off closes it. When the service has no decoder
            // yet, both actions are skipped.
            if (portOnAction.equals(action)) {

                if (BarcodeService.decoder != null) {
                    BarcodeService.decoder.open();
                }

            } else if (portOffAction.equals(action)) {


                if (BarcodeService.decoder != null) {
                    BarcodeService.decoder.close();
                }

            }
        }
    }
}
