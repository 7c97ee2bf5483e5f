/*
 * Chooses per-device reader settings. loadConfig() builds a model key from the build model, the
 * build display string and the CPU hardware name. It then walks an XML resource for ModelConfig
 * elements whose name attribute equals that key, and reads the device path, baud rate and three
 * GPIO numbers from it. A missing numeric attribute falls back to 9600 baud or -1 for a GPIO.
 * getDeviceModel() maps many model and version strings onto a smaller set of keys and keeps the
 * upper-cased model when none match. BarCodeReader2.openWithConfig() consumes the result.
 */
package com.cyvavel.hardware;

import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 读取头参数定义
 */

public class ReaderConfig {
    /**
     * Attribute names read from each matching ModelConfig element.
     */
    public final String keyDevicePath = "device_path";
    public final String keyBaudrate = "baudrate";
    public final String keyGpioPower = "gpio_power";
    public final String keyGpioTrigger = "gpio_trigger";
    public final String keyGpioCts= "gpio_cts";

    public String  devicePath;
    public int baudrate; //设备波特率
    public int gpioPower; // 电源
    public int gpioTrigger; // 触发
    /**
     * Package-private, but BarCodeReader2.openWithConfig() in the same package reads it.
     */
    int gpioCts; // CTS

    /**
     * Returns null when no element matches. When several match, the last one wins, because each
     * match builds a new config.
     */
    public static ReaderConfig loadConfig(XmlResourceParser reader){

        String model = getDeviceModel();
        ReaderConfig config = null;
        Log.d("BarcodeReaderConfig", "loadBCRConfig() model: "+model);
        if ( model == null) return config;

        try {
            int eventType = reader.getEventType();
            // Any exception ends the walk early and returns whatever config was built so far. For
            // example, a ModelConfig without a name attribute throws a NullPointerException at the
            // equals call, and the last catch handles it.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (reader.getName().equals("ModelConfig")){
                        Log.d("BarcodeReaderConfig", "Attr Name: " + reader.getAttributeValue(null,"name"));
                        // Exact, case-sensitive match against the key from getDeviceModel(), which
                        // is upper-cased or already mapped.
                        if (reader.getAttributeValue(null,"name").equals(model)){
                            config = new ReaderConfig();
                            config.devicePath = reader.getAttributeValue(null,config.keyDevicePath);
                            config.baudrate = reader.getAttributeIntValue(null,config.keyBaudrate,9600);
                            config.gpioPower = reader.getAttributeIntValue(null,config.keyGpioPower,-1);
                            config.gpioTrigger = reader.getAttributeIntValue(null,config.keyGpioTrigger,-1);
                            config.gpioCts = reader.getAttributeIntValue(null,config.keyGpioCts,-1);
                            Log.d("BarcodeReaderConfig", "Attr Name: " + config.devicePath+config.keyGpioPower+config.gpioPower+
                                    config.keyGpioTrigger+config.gpioTrigger+ config.keyGpioTrigger+config.gpioCts);
                        }
                    }
                }
                eventType = reader.next();
            }

        } catch (XmlPullParserException e) {
            Log.i("BarcodeReaderConfig", "XmlPullParserException: " + e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Log.i("BarcodeReaderConfig", "IOException: " + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Log.i("BarcodeReaderConfig", "Exception: " + e.toString());
        }

        // Reached after normal completion and after any caught exception, so the parser is closed
        // in both cases.
        reader.close();
        return config;
    }



    /**
     * The tests run in order and the first match sets the key, so a string that passes an earlier
     * test never reaches a later branch that would also match. The CPU name is compared after it
     * has been shortened above.
     */
    private  static String getDeviceModel() {
        String mModel;
        String mVerno ;
        String mCpuinfo ;
        mModel = android.os.Build.MODEL.toUpperCase();
        mVerno = android.os.Build.DISPLAY.trim().toUpperCase();
        // Never null: readCpuInfo() returns "Unknown" when the hardware line is missing or the
        // file can't be read.
        mCpuinfo = readCpuInfo();
        if (mCpuinfo.contains("MSM8909"))
            mCpuinfo = "MSM8909";
        // This one chip-and-model pair is renamed before the chain so that it falls into a later
        // branch and not the first.
        if (mCpuinfo.equals("MT6737") && mModel.equals("PE900")) {
            mModel = "PE900-4G";
        }

        Log.d("BarcodeReaderConfig", "MODEL="+ mModel + ", VERNO=" + mVerno+",cpuinfo"+mCpuinfo);

        if (mModel.equals("PE900") || mVerno.startsWith("S5.V") || mModel.startsWith("PE900G") || mVerno.startsWith("S5.00")) {

            mModel = "PE900";

        } else if (mModel.equals("PE900S") || mVerno.startsWith("S5.01") || mModel.equals("P1500S") || mModel.equals("F07")
                || mModel.equals("P6") || mVerno.startsWith("P6.")) {

            mModel = "PE900S";


        } else if (mModel.equals("RD2000") || mVerno.startsWith("RD2000") || mVerno.startsWith("Z3")) {
            mModel = "RD2000";


        } else if (mCpuinfo.equals("MSM8909")) {
            mModel = "MSM8909";



        } else if (mModel.equals("RD_P6S") || mModel.equals("P6S") || mVerno.startsWith("P6S") || mModel.equals("AP7350") ||
                mModel.equals("MDK") || mModel.equals("RD_AP7350") || mModel.equals("PE900-4G") || mModel.startsWith("PE900F") ||
                mModel.equals("ITAB-01") || mModel.equals("NYAB-01") || mVerno.startsWith("S5.02")
                || mModel.equals("P8") || mModel.equals("M6S") || mModel.equals("M6200")
                ) {
            mModel = "P6S";
        } else if (mModel.equals("P6X") || mModel.startsWith("G1")
                || mModel.startsWith("M6") || mModel.startsWith("M6s") || mModel.startsWith("LB1736")
                ) {
            mModel = "P6X";
        } else if (mModel.equals("PD805S") || mVerno.startsWith("PD805S")) {
            mModel = "PD805S";
        }

        Log.d("BarcodeReaderConfig", "getDeviceModel() " + mModel + " detected");
        return mModel;
    }

    /**
     * Returns the text after the colon on the first line starting with "Hardware" that the pattern
     * matches. For example, "Hardware : ABC" gives "ABC"; lines that fail the pattern are skipped.
     */
    private static String readCpuInfo() {
        String result = "Unknown";
        try {
            /* load /proc/cpuinfo */
            BufferedReader reader = new BufferedReader(
                    new FileReader("/proc/cpuinfo"));

            try {
                /* seek to the 'Hardware' line */
                for (String line = reader.readLine();
                     line != null;
                     line = reader.readLine()) {
                    if (line.startsWith("Hardware")) {
                        /* get hardware name and return immediately */
                        Pattern pattern = Pattern.compile(
                                "Hardware\\s*:\\s*(.*)$"
                        );
                        Matcher matcher = pattern.matcher(line);
                        if (matcher.matches()) {
                            return matcher.group(1);
                        }
                    }
                }
            } finally {
                // The finally block also runs on the early return inside the loop, so the file is
                // closed on every path.
                reader.close();
            }
        } catch (IOException e) {
            Log.e("BarcodeReaderConfig",
                    "IO Exception when getting cpuinfo for Device Info screen",
                    e);
        }

        return result;
    }
}
