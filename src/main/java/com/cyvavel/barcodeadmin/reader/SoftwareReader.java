/*
 * Wraps a native decoding engine reached through BarCodeReader. The static block picks the native
 * libraries from the CPU hardware name and the SDK level, and if any of them fails to link, open()
 * refuses to run. open() creates one engine handle, kept in a static field and so shared by every
 * instance. It then applies fixed engine parameters, the stored light level and the symbology
 * switches read from the app's shared preferences. Decodes start in setStringCallback or
 * startHandsFreeDecode once setIdle has brought the engine to rest, and the engine reports back
 * through onDecodeComplete, onError and onEvent, which forward to the callbacks set on ReaderBase.
 * The per-instance state and decodeMode fields record what was started, so that setIdle and the
 * completion handler know what to stop.
 */
package com.cyvavel.barcodeadmin.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.cyvavel.util.PrefsHelper;
import com.cyvavel.util.TimingStats;
import com.cyvavel.barcodeadmin.R;
import com.cyvavel.barcodeadmin.SupCodeActivity;
import com.zebra.adc.decoder.BarCodeReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoftwareReader extends ReaderBase implements BarCodeReader.DecodeCallback, BarCodeReader.ErrorCallback {
	/**
	 * Static, so open() on any instance returns true once one instance has opened the engine, and
	 * close() on any instance releases it for all.
	 */
	private static BarCodeReader barCodeReader = null;
	/**
	 * Holds the symbology from the last completion reported with length -3; it is cleared each
	 * time a single decode starts.
	 */
	private static int lastCodeType = 0;
	private static boolean initialized = false;
	public static boolean lastImageRequested = false;
	private boolean configured = false;

	/**
	 * 0 means idle, 1 a single decode started by setStringCallback and 2 a hands-free decode;
	 * setIdle also handles the values 3, 4 and 5.
	 */
	private int state = 0;
	/**
	 * Tracks the engine's mode key 138 as this class knows it: 7 after a hands-free start, 0 after
	 * clearMode, and 9 is what isContinuous treats as continuous.
	 */
	private int decodeMode = 0;
	private int timeoutCount = 0;
	private int motionCount = 0;
	private int scanModeCount = 0;
	private int resetCount = 0;
	/**
	 * Set when any library in the static block fails to link with UnsatisfiedLinkError; open()
	 * checks it before anything else.
	 */
	private static boolean libraryFailed = false;
	static {
		try {
			System.loadLibrary("IAL");
			System.loadLibrary("SDL");
			// readCpuHardware falls back to "Unknown", so a device whose cpuinfo cannot be read
			// takes the second branch.
			String hardware = readCpuHardware();
			if(hardware.contains("MSM8909")){
				Log.e("SoftDecoder", "this cpu is MSM8909");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					System.loadLibrary("barcodereader44_raw");
				}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					System.loadLibrary("barcodereader43");
				else
					System.loadLibrary("barcodereader");

			}else{
				Log.e("SoftDecoder", "this cpu is not MSM8909");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					System.loadLibrary("barcodereader44");
				}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					System.loadLibrary("barcodereader43");
				else
					System.loadLibrary("barcodereader");
			}

		}catch (UnsatisfiedLinkError e) {
            Log.e("SoftDecoder", "loadLibrary Exception:" + e.getMessage());
            libraryFailed = true;
        }


		
	}
	public SoftwareReader(Context context) {
		super(context);
	}

	/**
	 * Returns -1 when no engine is open or the call throws, otherwise the engine's own result; the
	 * callers in this class discard it.
	 */
	private int setParameter(int key, int value) {
		try {
			if (barCodeReader == null)
				return -1;
			return barCodeReader.setParameter(key, value);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	private int booleanToInt(boolean value) {
			return (value) ? 1 : 0;
	}

	/**
	 * Each flag comes from the "<package>_preferences" file named after SupCodeActivity's package,
	 * with its own default when unset, and is written as 1 or 0 to the engine key beside it below.
	 * When unset, QR, Data Matrix, MaxiCode, PDF, UPC-A, UPC-E, EAN-13, EAN-8, Code 128,
	 * UCC/EAN-128 and Code 39 are on and the rest are off.
	 */
	private void loadPreferences() {
		boolean qrCode = context.getSharedPreferences(SupCodeActivity.class.getPackage().getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_QRcode", true);
		boolean dataMatrix = context.getSharedPreferences(SupCodeActivity.class.getPackage().getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_DataMatrix", true);
		boolean maxiCode = context.getSharedPreferences(SupCodeActivity.class.getPackage().getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_MaxiCode", true);
		boolean hanXin = context.getSharedPreferences(SupCodeActivity.class.getPackage().getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_HanXin", false);
		boolean pdf = context.getSharedPreferences(SupCodeActivity.class.getPackage().getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_PDF", true);
		boolean upcA = context.getSharedPreferences(SupCodeActivity.class.getPackage().
				getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_UPC_A", true);
		boolean upcE = context.getSharedPreferences(SupCodeActivity.class.getPackage().
				getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_UPC_E", true);
		boolean ean13 = context.getSharedPreferences(SupCodeActivity.class.getPackage().
				getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_EAN_13", true);
		boolean ean8 = context.getSharedPreferences(SupCodeActivity.class.getPackage().
				getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_EAN_8", true);
		boolean code128 = context.getSharedPreferences(SupCodeActivity.class.getPackage().
				getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_Code_128", true);
		boolean code93 = context.getSharedPreferences(SupCodeActivity.class.getPackage().
				getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_Code_93", false);
		boolean code11 = context.getSharedPreferences(SupCodeActivity.class.getPackage().
				getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_Code_11", false);
		boolean msi = context.getSharedPreferences(SupCodeActivity.class.getPackage().
				getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_MSI", false);
		boolean upcE1 = context.getSharedPreferences(SupCodeActivity.class.getPackage().
				getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_UPC_E1", false);
		boolean uccEan128 = context.getSharedPreferences(SupCodeActivity.class.getPackage().
				getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_UCC_EAN_128", true);
		boolean code39 = context.getSharedPreferences(SupCodeActivity.class.getPackage().
				getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_Code_39", true);
		boolean rss14 = context.getSharedPreferences(SupCodeActivity.class.getPackage().
				getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_RSS_14", false);
		boolean rssLimited = context.getSharedPreferences(SupCodeActivity.class.getPackage().
				getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_RSS_Limited", false);
		boolean rssExpanded = context.getSharedPreferences(SupCodeActivity.class.getPackage().
				getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_RSS_Expanded", false);
		boolean booklandEan = context.getSharedPreferences(SupCodeActivity.class.getPackage().
				getName() + "_preferences", Context.MODE_PRIVATE).
				getBoolean("enable_Bookland_EAN", false);


		// With no engine open, every write below is skipped without notice, so this must run after
		// open() has set the handle.
		setParameterValue(293, booleanToInt(qrCode));
		setParameterValue(292, booleanToInt(dataMatrix));
		setParameterValue(294, booleanToInt(maxiCode));
		setParameterValue(1167, booleanToInt(hanXin));

		setParameterValue(15, booleanToInt(pdf));


		setParameterValue(1, booleanToInt(upcA));
		setParameterValue(2, booleanToInt(upcE));
		setParameterValue(3, booleanToInt(ean13));
		setParameterValue(4, booleanToInt(ean8));
		setParameterValue(8, booleanToInt(code128));
		setParameterValue(9, booleanToInt(code93));
		setParameterValue(10, booleanToInt(code11));
		setParameterValue(11, booleanToInt(msi));
		setParameterValue(12, booleanToInt(upcE1));
		setParameterValue(427, booleanToInt(uccEan128));
		setParameterValue(0, booleanToInt(code39));
		setParameterValue(338, booleanToInt(rss14));
		setParameterValue(339, booleanToInt(rssLimited));
		setParameterValue(340, booleanToInt(rssExpanded));
		setParameterValue(83, booleanToInt(booklandEan));

	}
	private boolean isContinuous() {
		return decodeMode == 9;
	}

	private void clearMode() {
		try {
            // 解码模式恢复默认值
			setParameter(138, 0);
			decodeMode = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stops whatever the recorded state started and returns that state, or 0 when nothing needed
	 * undoing. Example: during a single decode state is 1, so this stops the decode, sets state to
	 * 0 and returns 1. setStringCallback then starts nothing, so a second call cancels the running
	 * scan and a third starts a new one.
	 */
	private int setIdle() {
		int prevState = state;
		Log.i("SoftDecoder", "setIdle state = " + state);
		if (state == 0)
			return 0;
		state = 0;
		switch (prevState) {
		// Hands-free also resets engine key 138 and decodeMode to 0, so isHandsFreeMode turns
		// false.
		case 2:
			clearMode();
			// falls through to stop decoding
		case 1:
			barCodeReader.stopDecode();
			break;
		case 5:
			barCodeReader.stopPreview();
			break;
		// State 4 needs no engine call and is reported as idle, so callers may start a new decode
		// from it.
		case 4:
			// reported as idle
			prevState = 0;
			break;
		// Preview is stopped before the picture is requested.
		case 3:
			barCodeReader.stopPreview();
			barCodeReader.takePicture(null);
			break;
		default:
			prevState = 0;
			break;
		}
		return prevState;
	}
	/**
	 * Takes the text after the colon on the first matching "Hardware" line of /proc/cpuinfo, so
	 * "Hardware : ABC" gives "ABC". With no such line, or on a read error, it returns "Unknown".
	 */
	private static String readCpuHardware() {
		try {
			BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/cpuinfo"));

			try {
				String line;

				while ((line = bufferedReader.readLine()) != null) {
					if (line.startsWith("Hardware")) {
						Pattern pattern = Pattern.compile("Hardware\\s*:\\s*(.*)$");
						Matcher matcher = pattern.matcher(line);

						if (matcher.matches()) {
							return matcher.group(1);
						}
					}
				}
			} finally {
				bufferedReader.close();
			}
		} catch (IOException e) {
			Log.e("SoftDecoder", "IO Exception when getting cpuinfo for Device Info screen", e);
		}

		return "Unknown";
	}


	@Override
	public void setLightLevel(int value) {
		// The level is scaled by ten before it is sent, so 3 becomes 30; setLightIntensity writes
		// its value unscaled to a different key.
		setParameter(136,value * 10);
	}

	public void setParameterValue(int key, int value) {
		setParameter(key, value);
	}
	/**
	 * Calls setIdle first so no decode runs while the properties are read. Any exception,
	 * including one from trimming a null property, is caught and leaves a console line instead of
	 * a dialog. The context must be one that can show an AlertDialog.
	 */
	public void showEngineProperties(Context context) {

		if (barCodeReader == null || context == null)
			return;
		// Alert dialog to display properties
		try {
			// Block decoder processing while we do this
			setIdle();

			// Collect the engine properties
			String modelName = barCodeReader.getStrProperty(1).trim();
			String serial = barCodeReader.getStrProperty(2).trim();
			String imgKit = barCodeReader.getStrProperty(6).trim();
			String engine = barCodeReader.getStrProperty(7).trim();
			String fwBtld = barCodeReader.getStrProperty(11).trim();
			int bytes = barCodeReader.getNumProperty(3);
			int hRes = barCodeReader.getNumProperty(4);
			int vRes = barCodeReader.getNumProperty(5);
			int sdlVersion = barCodeReader.getNumProperty(99);
			String propertyString = "Model:\t" + modelName + "\n";
			propertyString += "Serial:\t\t" + serial + "\n";
			propertyString += "Bytes:\t\t" + bytes + "\n";
			propertyString += "V-Res:\t\t" + vRes + "\n";
			propertyString += "H-Res:\t\t" + hRes + "\n";
			propertyString += "ImgKit:\t\t" + imgKit + "\n";
			propertyString += "Engine:\t" + engine + "\n";
			propertyString += "FW BTLD:\t" + fwBtld + "\n";
			propertyString += "V-SDL:\t" + sdlVersion + "\n";
			// Here's the alert dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Engine Properties");
			builder.setMessage(propertyString);
			builder.setPositiveButton("ok", null);
			builder.show();

		} catch (Exception err) {
			System.out.println("dialog error");
		}
	}
	/**
	 * The callback is stored even when no decode starts. A decode starts only when an engine is
	 * open and setIdle reports it was idle, and state 1 then lets onDecodeComplete mark the engine
	 * idle again.
	 */
	@Override
	public void setStringCallback(StringCallback callback){
		super.setStringCallback(callback);
		try {
			if (barCodeReader != null && setIdle() == 0) {
				state = 1;
				lastCodeType = 0;
				TimingStats.logTiming("doDecode");
				int ret  =  barCodeReader.startDecode();
				TimingStats.logTiming("ret------"+ret);
			}
		} catch (Exception e) {
			Log.e("SoftDecoder", "doDecode Exception: " + e.getMessage());
			return;
		}

	}
	/**
	 * Stores the choice in the base class, where onDecodeComplete reads it, in the static
	 * lastImageRequested and in engine key 905.
	 */
	@Override
	public void setSaveLastImage(boolean value) {
		super.setSaveLastImage(value);
		Log.i("SoftDecoder", "setGetLastDecodeImage: " + value);
		lastImageRequested = value;
		if (value)
			setParameter(905, 1);
		else
			setParameter(905, 0);

	}

	/**
	 * Refuses when the native libraries failed to load, and returns true at once when the shared
	 * handle is already set.
	 */
	@Override
    public boolean open(){
        if (libraryFailed)
            return false;
		Log.i("SoftDecoder", "open bcr:" + barCodeReader);

		if (barCodeReader != null)
			return true;

		state = 0;

		boolean opened = false;
		try {
			// From JELLY_BEAN_MR2 on, the engine is opened with the context.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				barCodeReader = BarCodeReader.open(context);
			else
                barCodeReader = BarCodeReader.open();
			if (barCodeReader == null)
                return false;
            setIdle();
            //获取扫描头版本
            model = barCodeReader.getStrProperty(1);
            if(model != null && !TextUtils.isEmpty(model.trim())){
                PrefsHelper.saveString(context, "model", model);
                setModel(model);
            }else{
                model = null;
            }

			if (model == null) {
				// No model: the open fails and the engine is released, so a later open tries again.
				Log.d("SoftDecoder", "get model failed.");
				close();
			} else {
				Log.d("SoftDecoder", "model: " + model);

				// Callbacks are registered and opened is set before the parameters are written, so
				// an exception from any later step still makes open() return true with the engine
				// left open.
				barCodeReader.setDecodeCallback(this);
				barCodeReader.setErrorCallback(this);
				opened = true;
				// engine parameters
				barCodeReader.setParameter(305, 70);
				barCodeReader.setParameter(564,3);

				barCodeReader.setParameter(765, 0);

				barCodeReader.setParameter(687, 4);
				barCodeReader.setParameter(9, 1);
				barCodeReader.setParameter(26, 1);
				barCodeReader.setParameter(27, 55);
				barCodeReader.setParameter(1718, 1);

				/* 设置扫描灯等级 */
				int lightLevel = 0;
				// This is the same prefs file loadPreferences reads, because SupCodeActivity is in
				// com.cyvavel.barcodeadmin. Keep the two names in step.
				lightLevel = context.getSharedPreferences("com.cyvavel.barcodeadmin_preferences", Context.MODE_PRIVATE).
						getInt("lightIntensity", 0);
				// The stored light level defaults to 0 when unset.
				setLightIntensity(lightLevel);

				/* 设置Symbologies */
				loadPreferences();

				return true;
			}
		} catch (Exception e) {
			Log.d("SoftDecoder", "open exception: " + e.getMessage());
		}
		return opened;
	}

	/**
	 * Brings the engine to idle before release. The static handle is cleared only after release
	 * returns, so a release that throws leaves it set.
	 */
	@Override
	public void close() {
		Log.i("SoftDecoder", "release bcr:" + barCodeReader);
		if (barCodeReader == null)
			return;
		try {
			setIdle();
			barCodeReader.release();
			barCodeReader = null;
		} catch (Exception e) {
			Log.e("softDecode", "release Exception: " + e.getMessage());
		}

	}
	/**
	 * Writes the value to key 764 as given, unlike setLightLevel.
	 */
	public void setLightIntensity(int intensity) {
		if (barCodeReader == null)
			return;
		setParameter(764, intensity);
	}

	/**
	 * Calls the engine directly rather than through setParameter, so an exception from the engine
	 * reaches the caller.
	 */
	public void setAimerEnabled(boolean enabled) {
		if (barCodeReader == null)
			return;
		if (enabled)
			barCodeReader.setParameter(716, 1);
		else
			barCodeReader.setParameter(716, 0);
	}


	/**
	 * Only asks the engine to stop; state is left for onDecodeComplete or setIdle to reset.
	 */
	@Override
	public void stopDecode() {
		if (barCodeReader != null)
		barCodeReader.stopDecode();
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

	/**
	 * After the engine defaults are restored, decodeMode is reloaded from key 138 so that
	 * isContinuous and isHandsFreeMode match the engine; a reading of -1 keeps the old value.
	 * Symbology preferences and the light level are not reapplied here.
	 */
	@Override
	public void setDefaultParameters() {

		if(barCodeReader != null){
            setIdle();
			barCodeReader.setDefaultParameters();
			Log.d("SoftDecoder", "set defaultparams");
			configured = false;
			int prevDecodeMode = barCodeReader.getNumParameter(138);
			if (prevDecodeMode != -1)
                decodeMode = prevDecodeMode;

		}
	}
	@Override
	public int getIconResource() {
		return R.drawable.qr_code_white_24;
	}

	public boolean isHandsFreeMode() {
		return decodeMode == 7;
	}

	/**
	 * Returns -1 when no engine is open or setIdle had something to stop, otherwise the engine's
	 * result. Only a 0 result records hands-free mode, which lets setIdle clear it later. The
	 * light intensity is set to 3 before the start.
	 */
	public int startHandsFreeDecode()
	{
		int ret = -1;

		if (setIdle() == 0 && barCodeReader != null) {
			setLightIntensity(3);
			ret = barCodeReader.startHandsFreeDecode(7);
			Log.e("SoftDecoder","handsfree state " + ret);
			if (ret != 0) {
				Log.d("SoftDecoder","Hands free fail");
			} else {
				decodeMode = 7;
				state = 2;
				Log.d("SoftDecoder","hands free decoding" + state);
			}
		}
		return ret;
	}
	public void enableAllCodeTypes() {
		if (barCodeReader != null)
			barCodeReader.enableAllCodeTypes();
	}
	public void disableAllCodeTypes() {
		if (barCodeReader != null)
			barCodeReader.disableAllCodeTypes();
	}
	/**
	 * Writes the bytes of the engine's last decode image unchanged. With no imagePath set, it
	 * creates a temp folder on external storage and keeps temp/temp.png as the path for later
	 * calls. Errors are logged, not thrown.
	 */
	public void saveLastImage() {
		File fout = null;
		try {
			TimingStats.logTiming("save start");

			if (barCodeReader == null)
				return;
			byte[] imageData = barCodeReader.getLastDecImage();
			TimingStats.logTiming("getLastDecImage done @");
			if (imageData == null) {
				Log.e("SoftDecoder", "LastImageDecodeComplete: data null - no image");
				return;
			}
			if (imagePath == null) {
				File exstore = Environment.getExternalStorageDirectory();
				new File(exstore.getAbsolutePath() + "/temp").mkdirs();
				imagePath = exstore.getAbsolutePath() + "/temp/temp.png";
			}

			try {
				fout = new File(imagePath);
				try (FileOutputStream fos = new FileOutputStream(fout)) {
					fos.write(imageData);
				}
			} catch (Throwable e) {
				Log.e("SoftDecoder", "Create '" + fout.getAbsolutePath() + "' failed");
				Log.e("SoftDecoder", "Error=" + e.getMessage());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Every completion, success or failure, reaches decodeCallback; the image is saved afterwards,
	 * and only for a positive length.
	 */
	@Override
	public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader) {
		Log.d("SoftDecoder", "onDecodeComplete callback:"+decodeCallback+"sybbology:"+symbology);

		// Only a single decode returns to idle here; hands-free state 2 stays until setIdle runs.
		if (state == 1) {
			state = 0;
		}

		// Length -3 carries no data, but its symbology is recorded in lastCodeType.
		if (length == -3){
			lastCodeType = symbology;
		}

		if(isHandsFreeMode()){
			System.out.println("\u51fa\u5149\u6a21\u5f0f \u5728msoftDecode");
		}

		if (length > 0) {
			// A single decode is stopped after its first result, while hands-free and continuous
			// modes keep running.
			if( !isHandsFreeMode() && !isContinuous() ) {
				if(barCodeReader != null)
				barCodeReader.stopDecode();
			}

			if (symbology == 105) {
				Log.d("SoftDecoder", "into symbology");
				if (length > 6 && data != null && length <= data.length) {

					BitmapFactory.decodeByteArray(data, 6,
							length-6);

				}

			} else if (symbology == 153 && data != null && data.length >= 2) {
				// first byte is the symbology, second the segment count, then length-prefixed segments
				symbology = data[0];
				int n = data[1];
				// The output buffer is as large as the input, so merged segments always fit. The
				// loop ends early at the first segment whose length byte is missing, negative or
				// larger than the bytes left. Java bytes are signed, so a length byte above 127
				// reads as negative and stops merging, and the symbology taken from data[0] is
				// signed in the same way.
				byte values[] = new byte[data.length];
				int source = 2;
				int dest = 0;

				// Two bytes are skipped before each length byte. [s, 1, x, x, 3, 'a', 'b', 'c']
				// gives "abc" followed by 0. The length passed to the callback is the merged size.
				for (int i = 0; i < n; i++) {
					int l;
					source += 2;
					if (source >= data.length)
						break;
					l = data[source++];
					if (l < 0 || l > data.length - source || l > values.length - dest)
						break;
					System.arraycopy(data, source, values, dest, l);
					source += l;
					dest += l;
				}
				if (dest < values.length)
					values[dest] = 0;	/* Null-Terminate Data */
				data = values;
				length = dest;
			}

		} else {
			// Non-positive lengths are outcomes rather than sizes: 0 is counted as a timeout, -1
			// as a cancellation and anything else as a failure.
			switch (length) {
			case 0:
				timeoutCount++;
				Log.d("SoftDecoder", "decode timeout " + timeoutCount);
				break;
			case -1:
				Log.d("SoftDecoder", "decode cancelled");
				break;
			default:
				Log.d("SoftDecoder", "decode failed " + length);
			    break;
			}
		}
		if(decodeCallback != null) {
			decodeCallback.onDecodeComplete(symbology, length,data,this);
		}
		if(length>0 && saveLastImage){
			saveLastImage();
		}
	}

	/**
	 * Error 100 closes and reopens the shared engine on the thread that delivers the callback,
	 * before the error is forwarded. The reopen is tried only if close cleared the handle.
	 */
	@Override
	public void onError(int errCode, BarCodeReader reader) {
		Log.d("SoftDecoder", "onError callback:"+decodeCallback);

		if(100 == errCode){
			Log.d("SoftDecoder", "onError callback:"+errCode);
			close();
			if(barCodeReader == null){
				open();
			}
		}

		if (errorCallback != null) {
			errorCallback.onError(errCode,this);
		}
	}

	/**
	 * Events 5 and 6 are counted and 7 is logged; every event, known or not, is passed to
	 * decodeCallback unchanged.
	 */
	@Override
	public void onEvent(int event, int info, byte[] data, BarCodeReader reader) {
		Log.d("SoftDecoder", "onEvent callback:"+decodeCallback);

		switch (event) {
		case 5:
			scanModeCount++;
			Log.d("SoftDecoder", "Scan Mode Changed Event (#" + scanModeCount + ")");
			break;
		case 6:
			motionCount++;
			Log.d("SoftDecoder", "Motion Detect Event (#" + motionCount + ")");
			break;
		case 7:
			Log.d("SoftDecoder", "Reset Event");
			break;
		default:
			break;
		}

		if(decodeCallback != null) {
			decodeCallback.onEvent(event,info,data,this);
		}
	}
}
