/*
 * Turns decoder-control broadcasts into calls on the shared decoder held by BarcodeService: close,
 * scan with an optional charset, stop, and image-saving settings. Every broadcast that carries an
 * action first asks for BarcodeService to be started. When no decoder exists yet, the matching
 * call is skipped and that broadcast has no further effect. A scan makes this receiver the
 * decoder's callback. onBarcode then sends the decoded text under the result action with the DATA
 * extra, through the stored context.
 */
package com.cyvavel.barcodeadmin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cyvavel.barcodeadmin.reader.ReaderBase;
import com.cyvavel.barcodeadmin.service.BarcodeService;

public class DecoderReceiver extends BroadcastReceiver implements ReaderBase.StringCallback {

    private static DecoderReceiver instance = null;

    /**
     * Action and extra names are public, non-final fields. register reads them only when it builds
     * the filter, so reassigning them later does not change which broadcasts are delivered.
     */
    public String openAction = "priberix.decoder.OPEN";
    public String closeAction = "priberix.decoder.CLOSE";
    public String scanAction = "priberix.decoder.SCAN";
    public String charsetExtraKey = "CHARSET";

    public String stopAction = "priberix.decoder.STOP";
    public String lockAction = "priberix.decoder.LOCK";
    public String saveImageAction = "priberix.decoder.SAVE_IMG";
    public String enableExtraKey  = "ENABLE";
    public String pathExtraKey = "PATH";

    public String resultAction = "priberix.decoder.RESULT";
    public String dataExtraKey = "DATA";

    private Context context = null;

    public static DecoderReceiver getInstance(){
        if(instance == null)
            instance = new DecoderReceiver();
        return instance;
    }

    /**
     * Registers the shared instance for the close, scan, stop and save-image actions, and keeps
     * the context so onBarcode can broadcast results.
     */
    public Intent register(Context context){
        this.context = context;
        Log.i("decoderReceiver", "Register for " + context.getClass());
        //将广播action添加进IntentFilter
        IntentFilter filter = new IntentFilter();
        filter.addAction(closeAction);
        filter.addAction(scanAction);
        filter.addAction(stopAction);
        filter.addAction(saveImageAction);

        //注册广播接收器
        return this.context.registerReceiver(getInstance(), filter);
    }

    @Override
    public void onBarcode(String data) {
        // Without a stored context the decoded text is logged and dropped.
        if(context==null)
            Log.e("decoderReceiver", "Receiver hasn't registered!");
        else {
            Log.i("decoderReceiver", context.getClass() + " onDecodeResult: " + data);
            Intent resultIntent = new Intent(DecoderReceiver.this.resultAction);
            resultIntent.putExtra(DecoderReceiver.this.dataExtraKey, data);
            if(context!=null)
                context.sendBroadcast(resultIntent);
        }
    }

    public void unregister(Context context) {
        // Unregistering is ignored unless the caller passes the same context that is stored.
        if ( this.context == context ) {
            context.unregisterReceiver(this);
            this.context = null;
        }
    }

    @Override
//    onReceive接收广播
    public void onReceive(Context context, Intent intent) {

       String action = intent.getAction();
       if(action != null) {
           // Replacing the stored context here means later results go out through the context of
           // the most recent broadcast, not the one given to register.
           this.context = context;
           Log.i("decoderReceiver", "onStartCommand intent action:" + action);
//            如果前台服务没有被开启
           context.startService(new Intent(context, BarcodeService.class));

           if (lockAction.equals(action)) {
               Intent lockIntent = new Intent();
           }

           if (closeAction.equals(action)) {

               if (BarcodeService.decoder != null) {
                   BarcodeService.decoder.close();
               }

           } else if (scanAction.equals(action)) {


               if (BarcodeService.decoder != null) {
                   // The charset extra is null when the sender omits it, and it is passed to
                   // setExtra unchanged.
                   BarcodeService.decoder.setExtra(intent.getStringExtra(charsetExtraKey));
//                   监听扫码结果
                   BarcodeService.decoder.setStringCallback(this);
               }

           } else if (stopAction.equals(action)) {


               if (BarcodeService.decoder != null) {
                   BarcodeService.decoder.stopDecode();
               }

           } else if(saveImageAction.equals(action)) {

               // A missing ENABLE extra counts as false, so that broadcast turns image saving off.
               boolean saveImage = intent.getBooleanExtra(enableExtraKey, false);
               String imagePath = intent.getStringExtra(pathExtraKey);

               Log.i("decoderReceiver", "save image ?:" + saveImage + "  with path:" +imagePath);

               if(BarcodeService.decoder!= null){
                   BarcodeService.decoder.setSaveLastImage(saveImage);
                   // The path is applied only when saving is enabled. Turning saving off does not
                   // touch the path already set.
                   if(saveImage)
                       BarcodeService.decoder.setImagePath(imagePath);
               }
           }
       }
    }

}
