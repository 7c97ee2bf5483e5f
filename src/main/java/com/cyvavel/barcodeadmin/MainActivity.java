/*
 * Shows the scanner app's settings as a single preference screen and keeps BarcodeService in step
 * with them. MainActivity steers its launch intent to GeneralPreferenceFragment without headers,
 * adds the app version to the title and, when Constants.settingsLocked is set, covers the screen
 * with an input dialog. The fragment builds its list from several XML resources, chosen by the
 * upper-cased Build.MODEL and the stored decode type, and registers itself as the change and click
 * listener. Most changes refresh a summary and send an UPDATE_SETTINGS intent to the service; the
 * service switch starts or stops BarcodeService itself, and a broadcast receiver copies the state
 * the service reports back into that switch.
 */
package com.cyvavel.barcodeadmin;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvavel.barcodeadmin.service.BarcodeService;
import com.cyvavel.util.Constants;
import com.cyvavel.util.PrefsHelper;

import java.io.File;
import java.util.List;

public class MainActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras go into the launch intent before super.onCreate because PreferenceActivity
		// reads EXTRA_SHOW_FRAGMENT and EXTRA_NO_HEADERS there; when an array is found under that
		// key, the intent is left as it is.
		Intent redirectIntent = getIntent();
		String[] fragnames = redirectIntent
				.getStringArrayExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT);
		if (fragnames == null) {
			redirectIntent.putExtra(
					PreferenceActivity.EXTRA_SHOW_FRAGMENT,
					GeneralPreferenceFragment.class.getName());
			redirectIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		}
		super.onCreate(savedInstanceState);
		setupActionBar();
		String versionName = null;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (versionName != null) {
			// Only the text before the first hyphen is kept, so a versionName of "2.1.3-beta" adds
			// "V-2.1.3" to the title; when the lookup failed, nothing is added.
			versionName = "V-" + versionName.split("-")[0];
		} else {
			versionName = "";
		}

		setTitle(getTitle() + versionName);

		// When Constants.settingsLocked is set, the settings screen is covered by the lock dialog until
		// the right input is given or the activity is closed.
		if(Constants.settingsLocked){
			showLockDialog();
		}
	}

	/**
	 * Created on the first showLockDialog call and reused by every later call.
	 */
	Dialog lockDialog;

	/**
	 * Builds the dialog lazily; both branches end in show(), so a second call shows the same
	 * dialog again with whatever text its field still holds.
	 */
	private void showLockDialog() {
		if(lockDialog==null){
			lockDialog = new Dialog(MainActivity.this);
			lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			lockDialog.setContentView(R.layout.dialog_lock);
			
			final EditText lockInput = (EditText) lockDialog.findViewById(R.id.et_lock);

			final TextView yes = (TextView) lockDialog.findViewById(R.id.bt_yes);
			TextView cancel = (TextView) lockDialog.findViewById(R.id.bt_cancel);

			// Not cancelable, so the back key and taps outside the dialog do nothing; only the two
			// buttons can close it.
			lockDialog.setCancelable(false);
			yes.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Empty input only shows a toast and leaves the dialog open.
					if (TextUtils.isEmpty(lockInput.getText())) 
					{
						Toast.makeText(MainActivity.this, getResources().getString(R.string.password_empty), Toast.LENGTH_SHORT).show();
						return;
					}

					// The dialog is dismissed only on an exact match with this literal; any other
					// text shows the error toast and keeps the screen covered.
					if (lockInput.getText().toString().equals("222222")) 
					{
						lockDialog.dismiss();
					} 
					else 
					{
						Toast.makeText(MainActivity.this, getResources().getString(R.string.password_error), Toast.LENGTH_SHORT).show();
					}
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Cancel closes both the dialog and the activity, so the settings stay out of
					// reach without the matching input.
					lockDialog.dismiss();
					finish();
				}
			});
			lockDialog.show();
		}else{
			lockDialog.show();
		}
	}

	/**
	 * Whether the device has an extra-large screen.
	 */
	private static boolean isLargeScreen(Context context) {
		// Masks the size bits out of screenLayout and compares them with XLARGE; onIsMultiPane
		// returns this result.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	private void setupActionBar() {
		ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			// Up navigation is turned off on this action bar, although the fragment still handles
			// android.R.id.home if it arrives.
			actionbar.setDisplayHomeAsUpEnabled(false);
		}
	}

	/**
	 * True from onSaveInstanceState until the next onResume; onBackPressed ignores back presses
	 * during that window.
	 */
	private boolean stateSaved;

	/**
	 * This method stops fragment injection in malicious applications. Make sure
	 * to deny any unknown fragments here.
	 */
	protected boolean isValidFragment(String fragmentName) {
		// A fragment name from the launch intent is accepted only if it matches the base
		// PreferenceFragment or GeneralPreferenceFragment.
		return PreferenceFragment.class.getName().equals(fragmentName)
				|| GeneralPreferenceFragment.class.getName().equals(
						fragmentName)
				|| GeneralPreferenceFragment.class.getName().equals(
						fragmentName);
	}

	/**
	 * While stateSaved is true, the back press is swallowed and the activity stays open.
	 */
	public void onBackPressed() {
		if (!stateSaved)
			super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		stateSaved = true;
		super.onSaveInstanceState(outState);
	}

	protected void onResume() {
		super.onResume();
		stateSaved = false;
	}

	/**
	 * Left empty because onCreate sets EXTRA_NO_HEADERS, so the fragment is shown directly and no
	 * header list is needed.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
	}

	/**
	 * This fragment shows general preferences only.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment
			implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
		/**
		 * The host activity, captured in onCreate; it is used for broadcasts, service start and
		 * stop, receiver registration and dialogs.
		 */
		private Context activity;
		private WindowManager wm;
		private String deviceModel;
		private boolean hasTransmission = false;
		/**
		 * width and height are static, so all instances share them; each onCreate overwrites them
		 * from the default display, and onPreferenceClick uses them to size the laser-on-time
		 * dialog.
		 */
		private static double width;
		private static double height;
		/**
		 * onCreate reloads decodeType from the stored "decodeTypeI" value, defaulting to 1. It is
		 * compared with hardDecodeMode (1) and softDecodeMode (2) to decide which extra preference
		 * groups exist.
		 */
		private int decodeType = 1;
		private int hardDecodeMode = 1;
		private int softDecodeMode = 2;

		/**
		 * Builds the shared_prefs path under /data/data from the package name and deletes the
		 * files inside it; only resetToFactory calls this.
		 */
		private void deleteSharedPrefs(Context context) {
			deleteDirectoryContents(new File("/data/data/"
					+ context.getPackageName() + "/shared_prefs"));
		}

		/**
		 * Deletes only the direct children; File.delete fails on a subdirectory that still has
		 * content. Does nothing when dir is missing or is not a directory.
		 */
		private void deleteDirectoryContents(final File dir) {
			if (dir != null && dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles();
				for (File file : files)
					file.delete();
			}
		}

		/**
		 * Removes the app database named "stu_table" along with its files.
		 */
		private void deleteStuTable(Context context) {
			context.deleteDatabase("stu_table");
		}

		/**
		 * The order of the addPreferencesFromResource calls sets the order on screen: main
		 * settings, one model-specific scan-key group, the decode-mode extras, then the general
		 * settings and help. Only the key fields in the chosen branch are assigned; the rest stay
		 * null, which is why resetToFactory repeats the same model tests.
		 */
		private void initPreferences() {
			addPreferencesFromResource(R.xml.pref_main_setting);
			// Looked up first because its key, "enable_barcode_service", is the dependency that
			// the soft-decode preferences below attach to.
			barcodeServicePref = (mySwitchPreference) findPreference("enable_barcode_service");
			
			// deviceModel was upper-cased in onCreate, so these prefix tests do not depend on the
			// case Build.MODEL reports.
			if (deviceModel.startsWith("PE9")||deviceModel.startsWith("S5") ||deviceModel.startsWith("F07")) 
			{
				addPreferencesFromResource(R.xml.pref_scankey_pe9xx);
				shotKeyPref = (CheckBoxPreference) findPreference("enable_scan_key_shot");
				sideRightUpPref = (CheckBoxPreference) findPreference("enable_scan_key_side_right_up");
				sideRightDownPref = (CheckBoxPreference) findPreference("enable_scan_key_side_right_down");
				sideLeftPref = (CheckBoxPreference) findPreference("enable_scan_key_side_left");
			} 
			else if(deviceModel.startsWith("RD2")||deviceModel.startsWith("Z3"))
			{
				addPreferencesFromResource(R.xml.pref_scankey_rd2000);
				triggerPref = (CheckBoxPreference) findPreference("enable_scan_key_trigger");				
			}
			else if (deviceModel.equals("ITAB-01")||deviceModel.equals("NYAB-01")) 
			{
				addPreferencesFromResource(R.xml.pref_scankey_itab);
				sideRightUpPref = (CheckBoxPreference) findPreference("enable_scan_key_side_right_up");
				sideRightDownPref = (CheckBoxPreference) findPreference("enable_scan_key_side_right_down");
				
			}
			else if (deviceModel.startsWith("P6") ||deviceModel.startsWith("M9")||deviceModel.startsWith("RD_P6")||deviceModel.startsWith("F06")||deviceModel.startsWith("G1")||deviceModel.startsWith("M6")||deviceModel.startsWith("AP7200-P6")||deviceModel.startsWith("LB1736")||deviceModel.startsWith("P8") ) 
			{
				// && binds tighter than ||. A matching model whose screen is 640 pixels high gets
				// the side up/down key layout, unless the model is exactly "P8". A screen of 1280
				// pixels, or a model of exactly "P8", gets the single right side key.
				if (getScreenHeight() < 700 && !deviceModel.equals("P8") || deviceModel.equals("ITAB-01")|| deviceModel.equals("NYAB-01") ) 
				{
					addPreferencesFromResource(R.xml.pref_scankey_pe9xxlte);

					sideRightUpPref = (CheckBoxPreference) findPreference("enable_scan_key_side_right_up");
					sideRightDownPref = (CheckBoxPreference) findPreference("enable_scan_key_side_right_down");
					
				} 
				else 
				{
					addPreferencesFromResource(R.xml.pref_scankey_p6x);
					sideRightPref = (CheckBoxPreference) findPreference("enable_scan_key_side_right");
				}
				// Both layouts in this branch contain the shot key and the left side key, so these
				// lookups are shared.
				shotKeyPref = (CheckBoxPreference) findPreference("enable_scan_key_shot");
				sideLeftPref = (CheckBoxPreference) findPreference("enable_scan_key_side_left");
				
			} 
			else if (deviceModel.startsWith("PD805S")) 
			{
				addPreferencesFromResource(R.xml.pref_scankey_pd805s);
				sideRightUpPref = (CheckBoxPreference) findPreference("enable_scan_key_side_right_up");
				sideRightDownPref = (CheckBoxPreference) findPreference("enable_scan_key_side_right_down");
				sideLeftUpPref = (CheckBoxPreference) findPreference("enable_scan_key_side_left_up");
				sideLeftDownPref = (CheckBoxPreference) findPreference("enable_scan_key_side_left_down");
				f1Pref = (CheckBoxPreference) findPreference("enable_scan_key_f1");
				f2Pref = (CheckBoxPreference) findPreference("enable_scan_key_f2");
				f3Pref = (CheckBoxPreference) findPreference("enable_scan_key_f3");
				f4Pref = (CheckBoxPreference) findPreference("enable_scan_key_f4");
				
			} 
			else if (deviceModel.equalsIgnoreCase("T5")) 
			{
				addPreferencesFromResource(R.xml.pref_scankey_t5);
				f1Pref = (CheckBoxPreference) findPreference("enable_scan_key_f1");
				f2Pref = (CheckBoxPreference) findPreference("enable_scan_key_f2");
			} 
			else 
			{
				// For models that match no branch, no scan-key field is assigned.
				addPreferencesFromResource(R.xml.pref_scankey_unknown);
				
			}
			// In hard decode mode, the transmission list is added only when hasTransmission is
			// true, and only then does it get this fragment as its listener.
			if (decodeType == hardDecodeMode)
			{
				if (hasTransmission) {
					addPreferencesFromResource(R.xml.pref_hard_transmission);
					transmissionPref = (ListPreference) findPreference("transmission");
					transmissionPref.setOnPreferenceChangeListener(this);
				}
			} else if (decodeType == softDecodeMode) {
				// Soft decode adds hands-free, mobile phone and light intensity. setDependency on
				// "enable_barcode_service" greys out the first two while the service switch is
				// off.
				addPreferencesFromResource(R.xml.pref_soft_decodemode);
				handsFreePref = (CheckBoxPreference) findPreference("handsfree");
				handsFreePref.setDependency("enable_barcode_service");
				handsFreePref.setOnPreferenceChangeListener(this);

				mobilePhonePref = (CheckBoxPreference) findPreference("mobilePhone");
				mobilePhonePref.setDependency("enable_barcode_service");
				mobilePhonePref.setOnPreferenceChangeListener(this);

				addPreferencesFromResource(R.xml.pref_light_intensity);
				lightIntensityPref = (SeekBarPreference) findPreference("lightIntensity");
				lightIntensityPref.setOnPreferenceChangeListener(this);
				// Reads the stored intensity, defaulting to 10 when none is saved, just to show it
				// as the summary.
				int intensity = lightIntensityPref.getSharedPreferences()
						.getInt("lightIntensity", 10);
				lightIntensityPref.setSummary("" + intensity);
				System.out.println(intensity);

			}

			// These two groups are added for every model and mode, so the keys that onCreate looks
			// up after this call can be found in every case.
			addPreferencesFromResource(R.xml.pref_settings);
			addPreferencesFromResource(R.xml.pref_scan_help);

		}

		/**
		 * Sends the broadcast first and deletes the stored files, then sets each preference back
		 * to its default. The setters persist their values again, so the store ends up holding
		 * these defaults. Summaries are set by hand because setting a value in code does not call
		 * onPreferenceChange.
		 */
		private void resetToFactory() {
			// Sends an ACTION_MEDIA_BUTTON broadcast with both enable_scan and setflag set to
			// true.
			Intent enableScanIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			enableScanIntent.putExtra("enable_scan", true);
			enableScanIntent.putExtra("setflag", true);
			activity.sendBroadcast(enableScanIntent);
			deleteSharedPrefs(activity.getApplicationContext());
			deleteStuTable(activity.getApplicationContext());
			continuesScanPref.setChecked(false);
			scanKeyPref.setChecked(false);
			indicatorTonePref.setValue(getString(R.string.none));
			indicatorTonePref.setSummary(getString(R.string.none));
			int defaultVolume = 10;
			// Volume is written as an int straight through the editor, and its summary is built
			// the same way as in onCreate, for example "<current_volume>: 10".
			volumePref.getSharedPreferences().edit()
					.putInt("volume", defaultVolume).apply();
			volumePref.setSummary(getString(R.string.current_volume) + ": "
					+ defaultVolume);
			indicatorLedPref.setChecked(false);
			indicatorVibratorPref.setChecked(false);
			outputKeyModePref.setSummary(outputKeyModePref.getValue());
			autoCommitPref.setChecked(false);

			// The laser-on-time default depends on the mode: "3" for hard decode and "10" for
			// soft. The soft branch also clears hands-free and mobile phone and stores an
			// intensity of 0.
			if (decodeType == hardDecodeMode) {
				laserOnTimePref.setValue("3");
				laserOnTimePref.setSummary(getString(R.string.current_laser_on_time)+"3");
			} else if (decodeType == softDecodeMode) {
				laserOnTimePref.setValue("10");
				laserOnTimePref.setSummary(getString(R.string.current_laser_on_time)+"10");
				handsFreePref.setChecked(false);
				mobilePhonePref.setChecked(false);
				lightIntensityPref.getSharedPreferences().edit()
						.putInt("lightIntensity", 0).apply();
				lightIntensityPref.setSummary("" + 0);
			}
			// Rebuilds the summary from the stored value. For a decodeType other than 1 or 2 the
			// value is not reset here, so the summary shows whatever was kept.
			laserOnTimePref.setSummary(getString(R.string.current_laser_on_time)+laserOnTimePref.getValue());
			continueIntervalPref.setText("150");
			continueIntervalPref.setSummary(getString(R.string.scan_interval)
					+ continueIntervalPref.getText());// 默认连扫间隔
			dataEncodingPref.setValue("UTF8");
			dataEncodingPref.setSummary("UTF-8");
			outputSeparatorPref.setValue(getString(R.string.none));
			outputSeparatorPref.setSummary(getString(R.string.none));

			// Mirrors the model tests in initPreferences so that only the key fields assigned for
			// this model are cleared. Any exception is logged under "factory", and the reset still
			// goes on to set the flag below.
			try {
				if (deviceModel.startsWith("PE9") || deviceModel.startsWith("S5") || deviceModel.startsWith("F07")) {
					shotKeyPref.setChecked(false);
					sideRightUpPref.setChecked(false);
					sideRightDownPref.setChecked(false);
					sideLeftPref.setChecked(false);
				} else if(deviceModel.startsWith("RD2")||deviceModel.startsWith("Z3"))
				{
					triggerPref.setChecked(false);
				} else if (deviceModel.equals("ITAB-01")||deviceModel.equals("NYAB-01"))
				{
					sideRightUpPref.setChecked(false);
					sideRightDownPref.setChecked(false);
				} else if (deviceModel.startsWith("P6") ||deviceModel.startsWith("M9")|| deviceModel.startsWith("RD_P6")||deviceModel.startsWith("F06")||deviceModel.startsWith("G1")||deviceModel.startsWith("M6")||deviceModel.startsWith("AP7200-P6")||deviceModel.startsWith("LB1736")||deviceModel.startsWith("P8")) 
				{
					Log.d("MainActivity", "" + getScreenHeight());
					if (getScreenHeight() < 700 && !deviceModel.equals("P8")) 
					{
						shotKeyPref.setChecked(false);
						sideRightUpPref.setChecked(false);
						sideRightDownPref.setChecked(false);
						sideLeftPref.setChecked(false);
					} 
					else 
					{
						shotKeyPref.setChecked(false);
						sideLeftPref.setChecked(false);
						sideRightPref.setChecked(false);
					}
				}
				else if (deviceModel.startsWith("PD805S"))
				{
					sideRightUpPref.setChecked(false);
					sideRightDownPref.setChecked(false);
					sideLeftUpPref.setChecked(false);
					sideLeftDownPref.setChecked(false);
					f1Pref.setChecked(false);
					f2Pref.setChecked(false);
					f3Pref.setChecked(false);
					f4Pref.setChecked(false);
				}
				else if (deviceModel.equalsIgnoreCase("T5")) 
				{
					f1Pref.setChecked(false);
					f2Pref.setChecked(false);
				}
			} catch (Exception e) {
				Log.d("factory", "error", e);
			}

			// Set to 1 after the preference reset, even when the model block above threw.
			Constants.codeDefaultsPending=1;
		}

		/**
		 * Model-dependent scan-key check boxes. Each one is assigned only when initPreferences
		 * picks a layout that contains its key; otherwise it stays null.
		 */
		CheckBoxPreference shotKeyPref;
		CheckBoxPreference sideRightUpPref;
		CheckBoxPreference sideRightDownPref;
		CheckBoxPreference sideLeftUpPref;
		CheckBoxPreference sideLeftDownPref;
		CheckBoxPreference sideLeftPref;
		CheckBoxPreference sideRightPref;
		CheckBoxPreference triggerPref;
		CheckBoxPreference f1Pref;
		CheckBoxPreference f2Pref;
		CheckBoxPreference f3Pref;
		CheckBoxPreference f4Pref;
		private Preference codeSupportPref;
		private Preference scanAboutPref;

		/**
		 * Reads the metrics through the WindowManager captured in onCreate. If wm is null, the
		 * metrics keep their zero fields, so the height returned is 0, which counts as under 700
		 * in the model tests.
		 */
		public int getScreenHeight() {
			DisplayMetrics dm = new DisplayMetrics();
			if (wm != null) {
				wm.getDefaultDisplay().getMetrics(dm);
			}
			// 高
			int heightPixels = dm.heightPixels;

			Log.d("MainActivity", heightPixels + "height");
			return heightPixels;
		}

		private mySwitchPreference barcodeServicePref;
		private mySwitchPreference scanKeyPref;
		private mySwitchPreference continuesScanPref;
		private ListPreference indicatorTonePref;
		SeekBarPreference lightIntensityPref;
		SeekBarPreference volumePref;
		private CheckBoxPreference indicatorLedPref;
		private CheckBoxPreference indicatorVibratorPref;

		private ListPreference dataEncodingPref;
		private ListPreference outputSeparatorPref;
		private ListPreference laserOnTimePref;
		private ListPreference keyTriggerMethodPref;
		private ListPreference transmissionPref;
		private EditTextPreference continueIntervalPref;
		private ListPreference outputKeyModePref;
		private mySwitchPreference autoCommitPref;
		CheckBoxPreference handsFreePref;
		CheckBoxPreference mobilePhonePref;

		/**
		 * activity and wm are set first because getScreenHeight inside initPreferences needs wm,
		 * and decodeType and deviceModel must be loaded before initPreferences chooses its
		 * resources.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			activity = this.getActivity();
			wm = (WindowManager) activity.getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				// Default display size in pixels, stored in the shared static fields.
				width = wm.getDefaultDisplay().getWidth();
				height = wm.getDefaultDisplay().getHeight();
			}
			decodeType = PrefsHelper.loadInt(
					activity.getApplicationContext(), "decodeTypeI",
					1);
			deviceModel = android.os.Build.MODEL.toUpperCase();

			initPreferences();
			scanAboutPref = findPreference("scan_about");
			scanAboutPref.setOnPreferenceClickListener(this);
			this.setHasOptionsMenu(true);
			continuesScanPref = (mySwitchPreference) findPreference("enable_continues_scanT");
			scanKeyPref = (mySwitchPreference) findPreference("enable_scan_key");

			dataEncodingPref = (ListPreference) findPreference("data_encoding");
			// List summaries show the label of the current entry rather than its raw value.
			dataEncodingPref.setSummary(dataEncodingPref.getEntry());
			dataEncodingPref.setOnPreferenceChangeListener(this);

			outputSeparatorPref = (ListPreference) findPreference("output_separator");
			outputSeparatorPref.setOnPreferenceChangeListener(this);

			keyTriggerMethodPref = (ListPreference) findPreference("key_trigger_method");
			keyTriggerMethodPref.setOnPreferenceChangeListener(this);
			keyTriggerMethodPref.setSummary(keyTriggerMethodPref.getEntry());

			codeSupportPref = findPreference("code_support");
			codeSupportPref.setOnPreferenceClickListener(this);
			outputKeyModePref = (ListPreference) findPreference("output_key_mode");
			outputKeyModePref.setOnPreferenceChangeListener(this);
			outputKeyModePref.setSummary(outputKeyModePref.getEntry());

			autoCommitPref = (mySwitchPreference) findPreference("enable_auto_commit");
			autoCommitPref.setOnPreferenceChangeListener(this);
			indicatorTonePref = (ListPreference) findPreference("enable_indicator_toneT");
			indicatorTonePref.setOnPreferenceChangeListener(this);
			indicatorTonePref.setSummary(indicatorTonePref.getEntry());

			// volumePref and lightIntensityPref take this fragment as their listener, which keeps
			// their summaries current as the values change.
			volumePref = (SeekBarPreference) findPreference("volume");

			volumePref.setSummary(getString(R.string.current_volume) + ": "
					+ volumePref.getValue());
			volumePref.setOnPreferenceChangeListener(this);
			continuesScanPref.setOnPreferenceChangeListener(this);
			scanKeyPref.setOnPreferenceChangeListener(this);
			indicatorLedPref = (CheckBoxPreference) findPreference("enable_indicator_led");
			indicatorLedPref.setOnPreferenceChangeListener(this);
			indicatorVibratorPref = (CheckBoxPreference) findPreference("enable_indicator_vibrator");
			indicatorVibratorPref.setOnPreferenceChangeListener(this);
			findPreference("enable_continues_scanT").setEnabled(true);
			findPreference("enable_indicator_led").setEnabled(true);
			findPreference("enable_indicator_vibrator").setEnabled(true);
			barcodeServicePref.setEnabled(true);

			laserOnTimePref = (ListPreference) findPreference("laserOnTime");
			laserOnTimePref.setOnPreferenceClickListener(this);
			laserOnTimePref.setOnPreferenceChangeListener(this);
			laserOnTimePref.setSummary(getString(R.string.current_laser_on_time)+laserOnTimePref.getEntry());
			continueIntervalPref = (EditTextPreference) findPreference("continueInterval");
			continueIntervalPref.setOnPreferenceChangeListener(this);
			// When no interval has been stored yet, "150" is written, so the summary reads
			// "<scan_interval>150".
			if (continueIntervalPref.getText() == null)
				continueIntervalPref.setText("150");
			continueIntervalPref
					.setSummary(getString(R.string.scan_interval)
							+ continueIntervalPref.getText());// 默认连扫间隔
			findPreference("factory").setOnPreferenceClickListener(this);
			barcodeServicePref.setOnPreferenceChangeListener(this);
			// Each time the fragment is created, the service is started or stopped to match the
			// saved state of the switch.
			if (barcodeServicePref.isChecked()) 
			{//开启服务
				activity.startService(new Intent(getActivity(),BarcodeService.class));
			}
			else
			{
				activity.stopService(new Intent(getActivity(),
						BarcodeService.class));
			}

			// Registered here and unregistered in onDestroy, so each fragment instance holds one
			// registration for its lifetime.
			IntentFilter filter = new IntentFilter();
			filter.addAction(serviceStateAction);
			activity.registerReceiver(serviceStateReceiver, filter);
		}

		/**
		 * Handles serviceStateAction and its boolean "serviceState" extra, which defaults to
		 * false. true checks the switch and enables the scan-key switch; false only unchecks the
		 * switch. setChecked does not call the change listener, so the service is not started or
		 * stopped again here.
		 */
		BroadcastReceiver serviceStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (serviceStateAction.equalsIgnoreCase(action)) {
					boolean state = intent.getBooleanExtra("serviceState",
							false);
					Log.d("servicestate", state + "");
					if (barcodeServicePref != null) {
						if (state) {
							barcodeServicePref
									.setChecked(true);
							scanKeyPref.setEnabled(true);
						}
						else
							barcodeServicePref.setChecked(false);
					}

				}
			}
		};

		@Override
		public void onDestroy() {
			// Pairs with the registration in onCreate; unregistering a receiver that is not
			// registered throws IllegalArgumentException.
			activity.unregisterReceiver(serviceStateReceiver);
			super.onDestroy();
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean result = false;
			int id = item.getItemId();
			// The home item starts MainActivity again; any other item goes to the default
			// handling.
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), MainActivity.class));
				result = true;
			} else {
				result = super.onOptionsItemSelected(item);
			}
			return result;
		}

		/**
		 * Set only when the service switch changes, and it starts as false. Because of that, a
		 * code-support click before any toggle in this instance starts the service and checks the
		 * switch.
		 */
		public boolean serviceEnabled;

		/**
		 * The action that serviceStateReceiver filters on; onReceive matches it without regard to
		 * case.
		 */
		public static String serviceStateAction = "rain.action.SERVICE_STATE";
		/**
		 * Returns true, so the new value is stored, in every branch except the locked one. When
		 * notify is set, an UPDATE_SETTINGS intent, limited to the package named after
		 * MainActivity's Java package, is sent through startService. The service-switch branch
		 * does not set notify because it starts or stops the service directly.
		 */
		public boolean onPreferenceChange(Preference preference, Object value) {
			boolean notify = false;
			if (barcodeServicePref == preference) {
				serviceEnabled = (boolean) value;
				Log.d("MainActivity",
						"enable_barcode_service change state" + serviceEnabled);
				// Turning the service off unchecks the switch, disables the scan-key switch, stops
				// the service and, in soft mode, clears hands-free.
				if (!((boolean) value)) {
					barcodeServicePref.setChecked(false);
					scanKeyPref.setEnabled(false);
					activity.stopService(new Intent(getActivity(),
							BarcodeService.class));
					if (decodeType == softDecodeMode) {
						handsFreePref.setChecked(false);
					}
				} else {
					scanKeyPref.setEnabled(true);
					barcodeServicePref.setChecked(true);
					activity.startService(new Intent(getActivity(),
							BarcodeService.class));
				}
			} else if (lightIntensityPref == preference) {
				lightIntensityPref.setSummary(value.toString());
				notify = true;
			} else if (volumePref == preference) {
				volumePref.setSummary(getString(R.string.current_volume)
						+ ": " + value.toString());
				notify = true;
			} else if (preference instanceof ListPreference) {
				String valueContent = value.toString();
				ListPreference lp = (ListPreference) preference;
				int index = lp.findIndexOfValue(valueContent);
				Log.d("MainActivity", "ListPreference" + valueContent);
				if (laserOnTimePref == preference) {
					laserOnTimePref.setSummary(getString(R.string.current_laser_on_time)
							+ valueContent);
				} else
					preference
							.setSummary(index >= 0 ? lp.getEntries()[index]
									: null);
				notify = true;

			} else {
				// Every remaining preference, including the check boxes, switches and the
				// interval, passes through here. While locked, the scan-key switch is unchecked
				// whichever preference was touched, a warning is shown and the change is rejected.
				if (BarcodeApplication.locked) {
					scanKeyPref.setChecked(false);
					new AlertDialog.Builder(activity)
					.setTitle(getString(R.string.warning))
					.setMessage(getString(R.string.warning_message))
							.setNegativeButton(getString(R.string.no), null)
							.show();
					return false;
				}
				// In soft mode, turning the scan key on clears and disables hands-free, and
				// turning it off enables hands-free again.
				if(scanKeyPref==preference&&decodeType==softDecodeMode)
				{	
					if((boolean)value)
					{
						handsFreePref.setChecked(false);
						handsFreePref.setEnabled(false);
					}
					else
					{
						handsFreePref.setEnabled(true);
					}
				}
				// Any change to hands-free clears continuous scan, and turning continuous scan on
				// clears hands-free, so the two never stay on together from these handlers.
				if(preference.equals(handsFreePref)&&decodeType==softDecodeMode)
				{
					continuesScanPref.setChecked(false);
				}
				if(continuesScanPref==preference&&decodeType==softDecodeMode)
				{
					if((boolean)value)
					{
						handsFreePref.setChecked(false);
					}
					
				}			
				if (continueIntervalPref == preference) {
					setIntervalSummary(value.toString());
					notify = true;
				} else {
					notify = true;
				}

			}
			if (notify) {
				Intent intent = new Intent("barcodeservice.action.UPDATE_SETTINGS");
				intent.setPackage(MainActivity.class.getPackage().getName());
				activity.startService(intent);
			}
			return true;
		}

		/**
		 * "150" becomes "<scan_interval>150"; input that does not parse, such as "abc", shows
		 * interval_error, but the text is still stored because onPreferenceChange returns true.
		 */
		private void setIntervalSummary(String value) {
			try {
				continueIntervalPref
						.setSummary(getString(R.string.scan_interval)
								+ Integer.parseInt(value));
			} catch (Exception e) {
				continueIntervalPref
						.setSummary(getString(R.string.interval_error));
			}
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The checks are separate ifs, each comparing against a different preference, and the
			// method always returns true.
			WindowManager.LayoutParams param = null;
			if (codeSupportPref.equals(preference)) {
				Log.d("MainActivity", "code support" + serviceEnabled
						+ "decodeType" + decodeType);
				// With serviceEnabled false, the service is started and its switch checked before
				// SupCodeActivity opens with the decodeType extra.
				if (!serviceEnabled) {
					scanKeyPref.setEnabled(true);
					barcodeServicePref.setChecked(true);
					activity.startService(new Intent(getActivity(),
							BarcodeService.class));
				}
				Intent intent = new Intent(getActivity(), SupCodeActivity.class);
				intent.putExtra("decodeType", decodeType);
				startActivity(intent);
			}
			if (scanAboutPref.equals(preference)) {
				startActivity(new Intent(getActivity(), ScanAboutActivity.class));
			}
			// Resizes the list's dialog to the full stored display width and the height divided by
			// 1.6, for example 1280 → 800. If either stored size is 0, the current attributes are
			// written back unchanged.
			if (laserOnTimePref == preference) {
				Dialog dialog = laserOnTimePref.getDialog();
				param = dialog.getWindow().getAttributes();
				if (width > 0 && height > 0) {
					param.width = (int) width;
					param.height = (int) (height / 1.6);
				}
				dialog.getWindow().setAttributes(param);
			}
			// Asks for confirmation first. Yes sends the FACTORY intent to the service and then
			// runs resetToFactory; no does nothing.
			if (findPreference("factory").equals(preference)) {
				new AlertDialog.Builder(activity)
						.setTitle(getString(R.string.Restore_Defaults))
						.setMessage(getString(R.string.default_prompt))
						.setNegativeButton(getString(R.string.no), null)
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent("barcodeservice.action.FACTORY");
								intent.setPackage(MainActivity.class
										.getPackage().getName());
								activity.startService(intent);
								resetToFactory();

							}
						}).show();
			}
			return true;
		}

		@Override
		public void onResume() {
			super.onResume();
		}

	}

	/**
	 * Multi-pane layout is used only on extra-large screens.
	 */
	@Override
	public boolean onIsMultiPane() {
		return isLargeScreen(this);
	}

	public void onDestroy() {
		super.onDestroy();
		
	}
}
