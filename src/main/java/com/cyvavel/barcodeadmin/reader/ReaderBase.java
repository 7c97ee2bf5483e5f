package com.cyvavel.barcodeadmin.reader;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Common base for barcode readers. The callbacks are optional; the subclasses shown check each one
 * for null before calling it.
 */
public abstract class ReaderBase {
    protected Context context = null;

    protected  DecodeCallback decodeCallback;
    protected  ErrorCallback errorCallback;
    public StringCallback stringCallback;

    /**
     * Stays "HardDecode" until a subclass reads a model from the engine.
     */
    protected String model = "HardDecode";

    /**
     * When true, SoftwareReader writes the last image after each successful read. A null imagePath
     * makes it pick a default path.
     */
    protected boolean saveLastImage = false;
    protected String imagePath = null;

    protected String extra = null;

    public static boolean debugEnabled = false;

    /**
     * constructor
     *
     * @param context
     */
    public ReaderBase(Context context)
    {
        this.context = context;
    }
    /**
     * The subclasses scale this differently: HardwareReader passes the value through,
     * SoftwareReader multiplies it by 10.
     */
    public abstract void setLightLevel(int mode);
    /**
     * interface to deliver barcode decode result to caller
     */
    public interface DecodeCallback
    {
        void  onDecodeComplete(int symbology, int length, byte[] data, ReaderBase reader);
        void onEvent(int event, int info, byte[] data, ReaderBase reader);

    }
    /**
     * interface to deliver error information to caller
     */
    public interface ErrorCallback {
        void onError(int error, ReaderBase reader);
    }

    /**
     * set decode callback to receive barcode decode result
     *
     * @param callback
     */
    public final void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    /**
     * set error callback to receive error information
     *
     * @param callback
     */
    public final void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    /**
     * interface to deliver a decoded barcode string to caller
     */
    public interface StringCallback {
        void onBarcode(String barcode);
    }

    /**
     * read one barcode once with callback
     *
     * @param callback result deliver to
     */
    public void setStringCallback(StringCallback callback) {
        stringCallback = callback;
    }
    /**
     * Only a file inside external storage, where the default image goes, is taken; any other path
     * leaves the default.
     */
    public void setImagePath(String path) {
        imagePath = null;
        try {
            String folder = Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator;
            if (path != null && new File(path).getCanonicalPath().startsWith(folder))
                imagePath = new File(path).getCanonicalPath();
        } catch (IOException e) {
            Log.e("ReaderBase", "image path: " + e.getMessage());
        }
    }
    public void setSaveLastImage(boolean value) {
        saveLastImage = value;
    }

    /**
     * In both subclasses this returns true at once if already open.
     */
    public abstract boolean open();

	/**
	 * disable barcode read
	 */
	public abstract void close();

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public abstract void stopDecode();

    public abstract String getModel();

    public abstract void setDefaultParameters();

    public abstract int getIconResource();


}
