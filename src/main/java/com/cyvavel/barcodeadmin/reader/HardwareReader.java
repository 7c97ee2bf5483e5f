/*
 * Drives a serial-attached scan engine through BarCodeReader2. BarCodeReaderEncoder builds the
 * commands and ScannerResponseParser reads the replies. open() loads the device settings from an
 * XML resource, opens the engine, registers this object for data and error callbacks and
 * initialises the engine twice. Decodes start through setStringCallback and end in onData, which
 * stops the engine before it hands the result to decodeCallback. Command replies arrive in
 * onCommand, where a model reply is stored both in preferences and in the model field.
 */
package com.cyvavel.barcodeadmin.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cyvavel.util.PrefsHelper;
import com.cyvavel.barcodeadmin.R;
import com.cyvavel.hardware.BarCodeReader2;
import com.cyvavel.hardware.ReaderConfig;
import com.cyvavel.hardware.barcode.BarCodeReaderEncoder;
import com.cyvavel.hardware.barcode.ScannerResponseParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class HardwareReader extends ReaderBase implements BarCodeReader2.DataListener, BarCodeReader2.ErrorListener {
	private ScannerResponseParser decodeParser = new ScannerResponseParser();

    private BarCodeReader2 reader = null;
    /**
     * Every control method below that uses this encoder checks the reader field first, so each is
     * a no-op until open() has set it.
     */
    private BarCodeReaderEncoder controller = new BarCodeReaderEncoder();

    public HardwareReader(Context context) {
        super(context);
    }


    @Override
    public void setLightLevel(int value) {
        if (reader != null)
            controller.setLightLevel(reader, value);
    }

    public void setRawParameter(int param, byte length, byte value) {
        if (reader != null)
            controller.setParameter(reader, param, length, value);
    }
    /**
     * A result stops decoding and is forwarded only when a decode callback is set; with none
     * registered, the engine is not told to stop.
     */
    @Override
    public void onData(int symbology, int length, byte[] data, BarCodeReader2 reader) {
        Log.d("BarCodeReaderHard", "onDecodeComplete callback:"+decodeCallback);
        if(decodeCallback != null){
            stopDecode();
            decodeCallback.onDecodeComplete(symbology, length,data, this);
        }
    }


    @Override
    public void onError(int error, BarCodeReader2 reader) {

        Log.d("BarCodeReaderHard", "onError callback:"+decodeCallback);
        if(errorCallback != null){
            errorCallback.onError(error,this);
        }
    }

    /**
     * Static, so all instances share it. It is set true when a decode is requested and false in
     * stopDecode, including the stop that onData triggers.
     */
    public static boolean decoding = false;

    /**
     * The flag and the callback are stored even without an open reader; the engine is told to
     * start only when one exists.
     */
    @Override
    public void setStringCallback(StringCallback callback) {
        decoding = true;
        super.setStringCallback(callback);
        if(reader != null) {
            reader.startDecode();
        }
    }


    /**
     * Returns true at once if a reader is already open, so repeated calls do not reopen the
     * device.
     */
    @Override
    public boolean open() {
        if (reader != null)
            return true;

        Log.d("BarCodeReaderHard", "being configured");
        ReaderConfig config = ReaderConfig.loadConfig(context.getResources().getXml(R.xml.bcr_config));
        Log.d("BarCodeReaderHard","not configured");
        if(config==null){
            Log.d("BarCodeReaderHard","Config: is null");
        }
        // All four settings must be present. An empty path, or any of the three numbers left at
        // -1, means the device is treated as not configured and open() returns false.
        if (config!=null&&config.devicePath.length() != 0 && config.baudrate != -1 && config.gpioPower != -1 && config.gpioTrigger != -1) {
            try {
                // An IOException here leaves the reader null and reports failure, so a later
                // open() can try again.
                reader = BarCodeReader2.openWithConfig(config);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            if (reader != null) {
                reader.setDataListener((BarCodeReader2.DataListener)this);
                reader.setErrorListener((BarCodeReader2.ErrorListener)this);
            }

            // initialize the engine now and again after 100 ms
            controller.initialize(reader);

            // The delayed initialisation is posted to the caller's looper when it has one,
            // otherwise to the main looper, so open() also works from threads without a looper.
            Looper looper;
            if ((looper = Looper.myLooper()) == null)
                looper = Looper.getMainLooper();

            new Handler(looper).postDelayed(new Runnable() {
                @Override
                public void run() {
                    controller.initialize(reader);
                }
            }, 100);

			return true;
        }
        Log.d("BarCodeReaderHard","not configured");
        return  false;
    }

    /**
     * Clearing the field after release lets the next open() create a fresh connection.
     */
    @Override
    public void close() {
        if(reader != null){
            reader.release();
            reader = null;
        }
    }

	/**
	 * Replies shorter than two bytes are dropped; the second byte selects how the reply is
	 * handled.
	 */
	@Override
	public void onCommand(int packetIndex,int length, byte[] response,BarCodeReader2 barCodeReader) {
		Log.d("BarCodeReaderHard", "onEvent callback:"+decodeCallback);
		if (response.length<2){
			return;
		}
		String responseString;
		// A model reply is parsed into text; an empty result ends handling without notifying the
		// callback.
		if(response[1] == (byte)0xA4) {


            responseString = decodeParser.parseResponse(response, reader);
            Log.d("BarCodeReaderHard", "onEvent data:" + responseString);
            if (TextUtils.isEmpty(responseString)) {
                return;
            }
            // The model text is kept in preferences under "model" and in this object. The callback
            // then receives its UTF-8 bytes instead of the raw reply, while packetIndex and length
            // are passed on as received.
            PrefsHelper.saveString(context,"model",responseString);
            setModel(responseString);
            try {
                response = responseString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }else if(response[1] == (byte)0xD0){
            Log.d("BarCodeReaderHard", "onEvent data:CMD_ACK");
            return ;
        }else if(response[1] == (byte)0xD1){
            Log.d("BarCodeReaderHard", "onEvent data:CMD_NAK");
            return ;
        }



		// Replies with any other second byte reach the callback unchanged; the acknowledgement and
		// rejection replies above never do.
		if(decodeCallback != null){
			decodeCallback.onEvent(packetIndex,length, response, this);
		}
	}

	@Override
    public void stopDecode() {
        decoding = false;
        if (reader != null)
		reader.stopDecode();
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    @Override
    public String getModel()
    {
        return model;
    }

    @Override
    public void setDefaultParameters() {
        if(reader != null)
            controller.restoreDefaults(reader);
    }

    @Override
    public int getIconResource() {
        return R.drawable.barcode_white_24;
    }

    /**
     * Sends the same initialisation sequence that open() sends.
     */
    public void startPreview(){
        if(reader !=null){
            controller.initialize(reader);
        }

    }



}
