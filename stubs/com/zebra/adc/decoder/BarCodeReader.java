/*
 * Stand-in for the imaging engine's SDK (a device with its native driver), not the real SDK: it
 * holds only the members SoftwareReader calls. It keeps the parameters set on it so that they
 * read back, reports a model through its properties, and hands decodes on only through the
 * callbacks registered on it, while a decode is running. A running decode that is stopped is
 * reported to the decode callback as a cancel (length -1).
 */
package com.zebra.adc.decoder;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class BarCodeReader {

    public interface DecodeCallback {
        void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

        void onEvent(int event, int info, byte[] data, BarCodeReader reader);
    }

    public interface ErrorCallback {
        void onError(int error, BarCodeReader reader);
    }

    /**
     * Whether the device has an imaging engine; without one open returns null.
     */
    public static boolean present = true;
    /**
     * The engine's model, read as property 1.
     */
    public static String model = "SE4710-LR000";

    private static BarCodeReader engine = null;

    private final Map<Integer, Integer> parameters = new HashMap<>();
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private boolean decoding = false;
    private boolean allCodeTypes = true;
    private byte[] lastImage = null;

    public static BarCodeReader open(Context context) {
        return open();
    }

    public static BarCodeReader open() {
        if (!present) {
            return null;
        }
        engine = new BarCodeReader();
        return engine;
    }

    /**
     * The engine opened last and not released, or null.
     */
    public static BarCodeReader getEngine() {
        return engine;
    }

    public void release() {
        decoding = false;
        if (engine == this) {
            engine = null;
        }
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    public int setParameter(int number, int value) {
        parameters.put(number, value);
        return 0;
    }

    /**
     * The value last set, 0 (the engine default) for one never set.
     */
    public int getNumParameter(int number) {
        Integer value = parameters.get(number);
        return value == null ? 0 : value;
    }

    public void setDefaultParameters() {
        parameters.clear();
        allCodeTypes = true;
    }

    public String getStrProperty(int property) {
        switch (property) {
            case 1:
                return model;
            case 2:
                return "S/N 0001";
            default:
                return "stand-in " + property;
        }
    }

    public int getNumProperty(int property) {
        switch (property) {
            case 4:
                return 1280;
            case 5:
                return 800;
            default:
                return property;
        }
    }

    public int startDecode() {
        decoding = true;
        return 0;
    }

    public int startHandsFreeDecode(int mode) {
        parameters.put(138, mode);
        decoding = true;
        return 0;
    }

    public void stopDecode() {
        if (decoding) {
            decoding = false;
            if (decodeCallback != null) {
                decodeCallback.onDecodeComplete(0, -1, null, this);
            }
        }
    }

    public void stopPreview() {
        stopDecode();
    }

    /**
     * This stub does nothing and never calls the callback, whereas in the Zebra SDK takePicture
     * captures an image and passes it to the callback.
     */
    public void takePicture(Object callback) {
    }

    public byte[] getLastDecImage() {
        return lastImage;
    }

    public void enableAllCodeTypes() {
        allCodeTypes = true;
    }

    public void disableAllCodeTypes() {
        allCodeTypes = false;
    }

    public boolean isAllCodeTypesEnabled() {
        return allCodeTypes;
    }

    /**
     * What the engine does when it reads a code: while a decode runs, the result and its image go
     * to the registered decode callback. Returns whether it was delivered.
     */
    public boolean decode(int symbology, byte[] data, byte[] image) {
        if (!decoding || decodeCallback == null) {
            return false;
        }
        lastImage = image;
        decodeCallback.onDecodeComplete(symbology, data.length, data, this);
        return true;
    }

    /**
     * What the engine does on a fault: the error goes to the registered error callback.
     */
    public void fail(int error) {
        if (errorCallback != null) {
            errorCallback.onError(error, this);
        }
    }
}
