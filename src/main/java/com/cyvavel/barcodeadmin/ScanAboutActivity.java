/*
 * Hosts a single preference fragment, opened straight from the launching intent, that shows the
 * version name from the package manager and the engine model stored in preferences. The activity
 * loads the version into the static appVersion, which the fragment reads for its summary.
 * SupportReceiver stays registered from onCreate to onDestroy so that the engine row's broadcast
 * can be handled while the screen exists.
 */
package com.cyvavel.barcodeadmin;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.Toast;

import com.cyvavel.barcodeadmin.receiver.SupportReceiver;
import com.cyvavel.util.Constants;
import com.cyvavel.util.PrefsHelper;

/**
 * Settings-style about screen showing the app version and the scan engine model. It also holds a
 * hidden five-click switch for Constants.settingsLocked.
 */
public class ScanAboutActivity extends PreferenceActivity {
    private void initActionBar() {
        ActionBar actionBar = this.getActionBar();

        if (actionBar != null) {
            actionBar.setTitle(this.getString(R.string.scan_about));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static String appVersion;

    public void loadVersion() throws PackageManager.NameNotFoundException {
        PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        appVersion = pinfo.versionName;
    }

    @Override
    protected boolean isValidFragment(String s) {
        // Only AboutFragment may be shown through EXTRA_SHOW_FRAGMENT; any other class name is
        // refused.
        return AboutFragment.class.getName().equals(s);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Open the about fragment directly, without the header list
        Intent intent = getIntent();
        // A fragment already named in the intent is left as it is. The extras must be present
        // before super.onCreate, which reads them.
        if (intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT) == null) {
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AboutFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS,true);
        }

        super.onCreate(savedInstanceState);

        initActionBar();
        // A lookup failure is only printed, and appVersion keeps whatever value it already had.
        try {
            loadVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SupportReceiver.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SupportReceiver.getInstance().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent i = new Intent(this, MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity and closes the activities stacked
                // above it instead of adding a new copy.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                bRet = true;
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }
        return bRet;
    }

    public static class AboutFragment extends PreferenceFragment
            implements Preference.OnPreferenceClickListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Falls back to "Unknown" when no model has been stored.
            String model = PrefsHelper.loadString(getActivity(), "model", "Unknown");
            addPreferencesFromResource(R.xml.pref_scan_about);
            versionPref = findPreference("scan_version");
            versionPref.setOnPreferenceClickListener(this);

            enginePref = findPreference("scan_engine");
            enginePref.setOnPreferenceClickListener(this);
            findPreference("scan_version").setSummary(appVersion);
            findPreference("scan_engine").setSummary(model);
        }
        private int clickCount;
        Preference versionPref;
        Preference enginePref;
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The engine row asks SupportReceiver, registered in onCreate, for the engine's properties.
            if (preference.equals(enginePref)) {
                Intent intent = new Intent("priberix.supportcode.property");
                getActivity().sendBroadcast(intent);
            }
            if (preference.equals(versionPref)) {
                // Once the lock is on, further clicks only show a toast and are not counted.
                if (Constants.settingsLocked) {
                    Toast.makeText(getActivity(), "已经开启界面锁模式", Toast.LENGTH_SHORT).show();
                } else {
                    clickCount++;
                    // The count starts at 0 and rises once per unlocked click, so the fifth click
                    // takes it to 5, which sets the lock and resets the count.
                    if (clickCount > 4) {
                        clickCount = 0;
                        Constants.settingsLocked = true;
                        Toast.makeText(getActivity(), "开启界面锁模式", Toast.LENGTH_SHORT).show();
                    }
                }

            }
            // Returning false leaves the click unconsumed, so the preference's default click
            // handling still runs.
            return false;
        }
    }
}
