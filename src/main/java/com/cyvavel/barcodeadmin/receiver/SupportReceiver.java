/*
 * Applies per-symbology enable and disable switches to whichever decoder BarcodeService currently
 * selects. Each switch arrives as a broadcast whose action names the code type. With decodeType 1,
 * each action becomes a setRawParameter call on the hardware reader, with a group number, a code
 * byte and a 0/1 value. With decodeType 2, it becomes a setParameterValue call on the software
 * reader with an integer id; this mode also handles the 2D types, select-all, and showing the
 * engine properties. The new state comes from the boolean STATE extra. unregister drops the
 * singleton, so the next getInstance builds and registers a fresh receiver.
 */
package com.cyvavel.barcodeadmin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cyvavel.barcodeadmin.reader.HardwareReader;
import com.cyvavel.barcodeadmin.reader.SoftwareReader;
import com.cyvavel.barcodeadmin.service.BarcodeService;

public class SupportReceiver extends BroadcastReceiver {

    /**
     * Public action names, read by register when it builds the filter.
     */
    public String upcAKey = "enable_UPC_A";
    public String upcEKey = "enable_UPC_E";
    public String ean13Key = "enable_EAN_13";
    public String ean8Key = "enable_EAN_8";
    public String discrete25Key = "enable_Discrete2_5";
    public String interleaved25Key = "enable_Interleaved_2_5";
    public String code128Key = "enable_Code_128";
    public String code93Key = "enable_Code_93";
    public String code11Key = "enable_Code_11";
    public String msiKey = "enable_MSI";
    public String upcE1Key = "enable_UPC_E1";
    public String uccEan128Key = "enable_UCC_EAN_128";
    public String code39Key = "enable_Code_39";

    public String rss14Key = "enable_RSS_14";
    public String rssLimitedKey = "enable_RSS_Limited";
    public String rssExpandedKey = "enable_RSS_Expanded";

    public String booklandEanKey = "enable_Bookland_EAN";

    /**
     * The hardware branch has no case for these five 2D actions or for select-all, so in
     * decodeType 1 those broadcasts change nothing.
     */
    public String dataMatrixKey = "enable_DataMatrix";
    public String qrCodeKey = "enable_QRcode";
    public String maxiCodeKey = "enable_MaxiCode";
    public String hanXinKey = "enable_HanXin";
    public String pdfKey = "enable_PDF";

    public String selectAllKey = "select_all_code";

    public String propertyKey = "priberix.supportcode.property";

    // Signature permission from the manifest: only this app's own screens may send these.
    public String senderPermission = "com.cyvavel.barcodeadmin.permission.SUPPORT";

    private static SupportReceiver instance = null;

    private Context context = null;

    /**
     * Group number passed as the first argument of setRawParameter. The basic types and Bookland
     * EAN use basicCodeGroup; the three RSS types use extendedCodeGroup.
     */
    private int basicCodeGroup = 0x07;
    private int extendedCodeGroup = 0x08;

    /**
     * Code bytes for the hardware branch. The software branch uses matching integer ids for most
     * types (upcACode 0x01 and id 1, for example), but its own numbers for UCC/EAN-128 and the RSS
     * types.
     */
    private byte upcACode            = 0x01;
    private byte upcECode            = 0x02;
    private byte ean13Code           = 0x03;
    private byte ean8Code            = 0x04;
    private byte discrete25Code      = 0x05;
    private byte interleaved25Code   = 0x06;
    private byte spareCode7          = 0x07;
    private byte code128Code         = 0x08;
    private byte code93Code          = 0x09;
    private byte code11Code          = 0x0a;
    private byte msiCode             = 0x0b;
    private byte upcE1Code           = 0x0c;
    private byte uccEan128Code       = 0x0e;
    private byte code39Code          = 0x00;
    private byte spareCodeMinus16    = (byte) 0xf0;

    private byte booklandEanCode     = 0x53;

    /**
     * Maps true to 1 and false to 0, as a byte for the hardware reader's setRawParameter.
     */
    private byte toByte(boolean b) {
        if (b) {
            return 1;
        }
        return 0;
    }


    /**
     * The same 0/1 mapping as an int, for the software reader's setParameterValue.
     */
    private int toInt(boolean b) {
        if (b) {
            return 1;
        }
        return 0;
    }

    public static SupportReceiver getInstance(){
        if(instance == null)
            instance = new SupportReceiver();
        return instance;
    }

    /**
     * Passing the permission means only senders that hold it are delivered. The null handler makes
     * onReceive run on the main thread.
     */
    public Intent register(Context context){
        this.context = context;
        Log.i("SupportReceiver", "Register for " + context.getClass());
        //将广播action添加进IntentFilter
        IntentFilter filter = new IntentFilter();
        filter.addAction(upcAKey);
        filter.addAction(upcEKey);
        filter.addAction(ean13Key);
        filter.addAction(ean8Key);
        filter.addAction(discrete25Key);
        filter.addAction(interleaved25Key);
        filter.addAction(code128Key);
        filter.addAction(code93Key);
        filter.addAction(code11Key);
        filter.addAction(msiKey);
        filter.addAction(upcE1Key);
        filter.addAction(uccEan128Key);
        filter.addAction(code39Key);

        filter.addAction(rss14Key);
        filter.addAction(rssLimitedKey);
        filter.addAction(rssExpandedKey);

        filter.addAction(booklandEanKey);

        filter.addAction(dataMatrixKey);
        filter.addAction(qrCodeKey);
        filter.addAction(maxiCodeKey);
        filter.addAction(hanXinKey);
        filter.addAction(pdfKey);
        filter.addAction(selectAllKey);

        filter.addAction(propertyKey);

        //注册广播接收器
        return this.context.registerReceiver(getInstance(), filter, senderPermission, null);
    }

    /**
     * Unregisters through the context stored by register, without comparing it to the argument. It
     * then clears the cached readers and the singleton, so a later getInstance returns a new,
     * unregistered object.
     */
    public void unregister(Context context) {
        this.context.unregisterReceiver(this);
        hardwareDecoder =  null;
        softwareDecoder = null;
        instance = null;
        this.context = null;
    }


    /**
     * Cached reader references, refreshed from BarcodeService on each broadcast according to
     * decodeType.
     */
    private SoftwareReader softwareDecoder;

    private HardwareReader hardwareDecoder;


    @Override
    public void onReceive(Context context, Intent intent) {

        //判断解码模式
        if (BarcodeService.decodeType == 1) {
            hardwareDecoder = BarcodeService.hardwareDecoder;
        } else if (BarcodeService.decodeType == 2) {
            softwareDecoder = BarcodeService.softwareDecoder;
        }

        String action = intent.getAction();

        if (action == null) {
            return;
        }

        // A missing STATE extra reads as false, so a broadcast without it disables the type.
        boolean enable = intent.getBooleanExtra("STATE", false);
        byte parameterValue = toByte(enable);


        Log.d("SupportReceiver", "getmessage:" + action + "state>>>>" + enable + "decodeType" + BarcodeService.decodeType);
        if (BarcodeService.decodeType == 1) {

            // All action strings differ, so each broadcast matches at most one of these
            // independent checks. For example, enable_UPC_A with STATE true becomes
            // setRawParameter(0x07, 0x01, 1).
            if (upcAKey.equals(action)) {
                hardwareDecoder.setRawParameter(basicCodeGroup, upcACode, parameterValue);
            }
            if (upcEKey.equals(action)) {
                hardwareDecoder.setRawParameter(basicCodeGroup, upcECode, parameterValue);
            }
            if (ean13Key.equals(action)) {
                hardwareDecoder.setRawParameter(basicCodeGroup, ean13Code, parameterValue);
            }
            if (ean8Key.equals(action)) {
                hardwareDecoder.setRawParameter(basicCodeGroup, ean8Code, parameterValue);
            }
            if (discrete25Key.equals(action)) {
                hardwareDecoder.setRawParameter(basicCodeGroup, discrete25Code, parameterValue);
            }
            if (interleaved25Key.equals(action)) {
                hardwareDecoder.setRawParameter(basicCodeGroup, interleaved25Code, parameterValue);
            }
            if (code128Key.equals(action)) {
                hardwareDecoder.setRawParameter(basicCodeGroup, code128Code, parameterValue);
            }
            if (code93Key.equals(action)) {
                hardwareDecoder.setRawParameter(basicCodeGroup, code93Code, parameterValue);
            }
            if (code11Key.equals(action)) {
                hardwareDecoder.setRawParameter(basicCodeGroup, code11Code, parameterValue);
            }
            if (msiKey.equals(action)) {
                hardwareDecoder.setRawParameter(basicCodeGroup, msiCode, parameterValue);
            }
            if (upcE1Key.equals(action)) {
                hardwareDecoder.setRawParameter(basicCodeGroup, upcE1Code, parameterValue);
            }
            if (uccEan128Key.equals(action)) {
                hardwareDecoder.setRawParameter(basicCodeGroup, uccEan128Code, parameterValue);
            }
            if (code39Key.equals(action)) {
                hardwareDecoder.setRawParameter(basicCodeGroup, code39Code, parameterValue);
            }
            // The RSS types use extendedCodeGroup, with code bytes from local literals rather than
            // fields.
            if (rss14Key.equals(action)) {
                byte code = 0x52;
                hardwareDecoder.setRawParameter(extendedCodeGroup, code, parameterValue);
            }
            if (rssLimitedKey.equals(action)) {
                byte code = 0x53;
                hardwareDecoder.setRawParameter(extendedCodeGroup, code, parameterValue);
            }
            if (rssExpandedKey.equals(action)) {
                byte code = 0x54;
                hardwareDecoder.setRawParameter(extendedCodeGroup, code, parameterValue);
            }
            if (booklandEanKey.equals(action)) {
                hardwareDecoder.setRawParameter(basicCodeGroup, booklandEanCode, parameterValue);
            }
            // In hardware mode the property action starts the reader's preview and ignores STATE.
            if(propertyKey.equals(action)) {
                hardwareDecoder.startPreview();
            }
        } else if (BarcodeService.decodeType == 2) {
            // The same 0/1 state as an int. For example, enable_Code_128 with STATE false becomes
            // setParameterValue(8, 0).
            int parameter = toInt(enable);

            if (upcAKey.equals(action)) {
                softwareDecoder.setParameterValue(1, parameter);
            }
            if (upcEKey.equals(action)) {
                softwareDecoder.setParameterValue(2, parameter);
            }
            if (ean13Key.equals(action)) {
                softwareDecoder.setParameterValue(3, parameter);
            }
            if (ean8Key.equals(action)) {
                softwareDecoder.setParameterValue(4, parameter);
            }
            if (discrete25Key.equals(action)) {
                softwareDecoder.setParameterValue(5, parameter);
            }
            if (interleaved25Key.equals(action)) {
                softwareDecoder.setParameterValue(6, parameter);
            }
            if (code128Key.equals(action)) {
                softwareDecoder.setParameterValue(8, parameter);
            }
            if (code93Key.equals(action)) {
                softwareDecoder.setParameterValue(9, parameter);
            }
            if (code11Key.equals(action)) {
                softwareDecoder.setParameterValue(10, parameter);
            }
            if (msiKey.equals(action)) {
                softwareDecoder.setParameterValue(11, parameter);
            }
            if (upcE1Key.equals(action)) {
                softwareDecoder.setParameterValue(12, parameter);
            }
            // The id here differs from the hardware code byte for the same type (0x0e).
            if (uccEan128Key.equals(action)) {
                softwareDecoder.setParameterValue(0x1ab, parameter);
            }
            if (code39Key.equals(action)) {
                softwareDecoder.setParameterValue(0x00, parameter);
            }
            if (rss14Key.equals(action)) {
                softwareDecoder.setParameterValue(0x152, parameter);
            }
            if (rssLimitedKey.equals(action)) {
                softwareDecoder.setParameterValue(0x153, parameter);
            }
            if (rssExpandedKey.equals(action)) {
                softwareDecoder.setParameterValue(0x154, parameter);
            }
            if (booklandEanKey.equals(action)) {
                softwareDecoder.setParameterValue(0x53, parameter);
            }
            if (qrCodeKey.equals(action)) {
                softwareDecoder.setParameterValue(0x125, parameter);
            }
            if (dataMatrixKey.equals(action)) {
                softwareDecoder.setParameterValue(0x124, parameter);
            }
            if (maxiCodeKey.equals(action)) {
                softwareDecoder.setParameterValue(0x126, parameter);
            }
            if (hanXinKey.equals(action)) {
                softwareDecoder.setParameterValue(0x48f, parameter);
            }
            if (pdfKey.equals(action)) {
                softwareDecoder.setParameterValue(0x0f, parameter);
            }
            // Select-all turns every type on when STATE is true and off when it is false, in one
            // call.
            if (selectAllKey.equals(action)) {
                if (enable)
                    softwareDecoder.enableAllCodeTypes();
                else
                    softwareDecoder.disableAllCodeTypes();
            }
            // The properties screen is shown using the context of this broadcast, not the stored
            // one.
            if(propertyKey.equals(action)){
                softwareDecoder.showEngineProperties(context);
            }
        }
    }
}
