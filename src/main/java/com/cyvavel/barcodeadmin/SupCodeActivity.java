/*
 * Shows a screen of barcode symbology switches and reports each change as a broadcast. The
 * activity opens SupCodeFragment directly and keeps SupportReceiver registered for its lifetime.
 * The fragment picks a layout from the stored decodeTypeI value: 2 loads the QR Code, Data Matrix,
 * MaxiCode, Han Xin and PDF boxes plus select-all, and 1 loads two 2-of-5 boxes. It then wires the
 * symbologies both layouts share. Each listened change sends an intent whose action is the
 * preference key and whose STATE extra is the new boolean. A one-time flag in Constants can reset
 * the boxes to per-type defaults when the screen is created.
 */
package com.cyvavel.barcodeadmin;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;

import com.cyvavel.barcodeadmin.receiver.SupportReceiver;
import com.cyvavel.util.Constants;
import com.cyvavel.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public class SupCodeActivity extends PreferenceActivity {
    public static String TAG = "SupCodeActivity";

    private void initActionBar() {
        ActionBar actionBar = this.getActionBar();

        if (actionBar != null) {
            actionBar.setTitle(this.getString(R.string.support_code));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected boolean isValidFragment(String s) {
        // Only SupCodeFragment may be shown through EXTRA_SHOW_FRAGMENT; other class names are
        // refused.
        return SupCodeFragment.class.getName().equals(s);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Open the code settings fragment directly, without the header list
        Intent intent = getIntent();
        // The extras have to be in the intent before super.onCreate, which reads them.
        if (intent.getStringArrayExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT) == null) {
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SupCodeFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS,true);
        }

        super.onCreate(savedInstanceState);

        initActionBar();
        // Registered here and unregistered in onDestroy, so the receiver is active only while this
        // screen exists.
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
                // CLEAR_TOP returns to an existing MainActivity and closes the screens above it
                // rather than stacking another copy.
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

    public static class SupCodeFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        /**
         * Reused for every broadcast: each change overwrites its action and STATE extra before
         * sending.
         */
        Intent intent;

        /**
         * Collects the boxes that checkAll and uncheckAll act on: the 2D boxes and the shared
         * ones. It leaves out the two 2-of-5 boxes, the select-all box and the all-types switch.
         * It stores the references held when it runs, so it must come after the lookups in
         * onCreate.
         */
        public void addCheckBoxes() {
            checkBoxes.add(qrCodeBox);
            checkBoxes.add(dataMatrixBox);
            checkBoxes.add(maxiCodeBox);
            checkBoxes.add(hanXinBox);
            checkBoxes.add(pdfBox);
            checkBoxes.add(upcEBox);
            checkBoxes.add(ean13Box);
            checkBoxes.add(upcABox);
            checkBoxes.add(ean8Box);
            checkBoxes.add(code128Box);
            checkBoxes.add(code93Box);
            checkBoxes.add(code11Box);
            checkBoxes.add(msiBox);
            checkBoxes.add(upcE1Box);
            checkBoxes.add(uccEan128Box);
            checkBoxes.add(code39Box);
            checkBoxes.add(rss14Box);
            checkBoxes.add(rssLimitedBox);
            checkBoxes.add(rssExpandedBox);
            checkBoxes.add(booklandBox);
        }

        /**
         * setChecked changes and persists each box but does not go through the change listener, so
         * no broadcast is sent for the individual boxes.
         */
        public void checkAll() {
            for (CheckBoxPreference checkBox : checkBoxes) {
                checkBox.setChecked(true);
            }
        }

        public void uncheckAll() {
            for (CheckBoxPreference checkBox : checkBoxes) {
                checkBox.setChecked(false);
            }
        }

        /**
         * Resets the boxes to fixed defaults for the current decodeType and touches only boxes
         * that layout holds. Type 2 also sets the 2D boxes and clears the all-types switch and
         * select-all. Type 1 clears both 2-of-5 boxes. The shared symbologies get the same values
         * in both; for example, Code 128 is on and Code 93 off. As with checkAll, no broadcasts
         * are sent.
         */
        public void applyDecodeTypeDefaults() {
            if (decodeType == 2) {
                qrCodeBox.setChecked(true);
                dataMatrixBox.setChecked(true);
                maxiCodeBox.setChecked(true);
                hanXinBox.setChecked(false);
                pdfBox.setChecked(true);
                upcABox.setChecked(true);
                upcEBox.setChecked(true);
                ean13Box.setChecked(true);
                ean8Box.setChecked(true);
                code128Box.setChecked(true);
                code93Box.setChecked(false);
                code11Box.setChecked(false);
                msiBox.setChecked(false);
                upcE1Box.setChecked(false);
                uccEan128Box.setChecked(true);
                code39Box.setChecked(true);
                rss14Box.setChecked(false);
                rssLimitedBox.setChecked(false);
                rssExpandedBox.setChecked(false);
                booklandBox.setChecked(false);
                allCodeTypesSwitch.setChecked(false);
                selectAllBox.setChecked(false);

            } else if (decodeType == 1) {
                discrete25Box.setChecked(false);
                interleaved25Box.setChecked(false);
                upcABox.setChecked(true);
                upcEBox.setChecked(true);
                ean13Box.setChecked(true);
                ean8Box.setChecked(true);
                code128Box.setChecked(true);
                code93Box.setChecked(false);
                code11Box.setChecked(false);
                msiBox.setChecked(false);
                upcE1Box.setChecked(false);
                uccEan128Box.setChecked(true);
                code39Box.setChecked(true);
                rss14Box.setChecked(false);
                rssLimitedBox.setChecked(false);
                rssExpandedBox.setChecked(false);
                booklandBox.setChecked(false);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            System.out.println("mHard>>" + decodeType);
            // decodeType is static, so the value loaded here is shared by every instance of the
            // fragment; a missing preference gives 1.
            decodeType = PrefsHelper.loadInt(getActivity(),"decodeTypeI",1);
            if (decodeType == 2) {
                addPreferencesFromResource(R.xml.pref_support2d_code);
                qrCodeBox = (CheckBoxPreference) findPreference("enable_QRcode");
                qrCodeBox.setOnPreferenceChangeListener(this);

                dataMatrixBox = (CheckBoxPreference) findPreference("enable_DataMatrix");
                dataMatrixBox.setOnPreferenceChangeListener(this);

                maxiCodeBox = (CheckBoxPreference) findPreference("enable_MaxiCode");
                maxiCodeBox.setOnPreferenceChangeListener(this);

                hanXinBox = (CheckBoxPreference) findPreference("enable_HanXin");
                hanXinBox.setOnPreferenceChangeListener(this);

                pdfBox = (CheckBoxPreference) findPreference("enable_PDF");
                pdfBox.setOnPreferenceChangeListener(this);

                allCodeTypesSwitch = (SwitchPreference) findPreference("enable_all_code_type");
                // The all-types switch is set off each time this screen is created and gets no
                // change listener, so it sends no broadcast.
                allCodeTypesSwitch.setChecked(false);
                // 全选
                selectAllBox = (CheckBoxPreference) findPreference("select_all_code");
                selectAllBox.setOnPreferenceChangeListener(this);
            } else if (decodeType == 1) {
                addPreferencesFromResource(R.xml.pref_support_code);
                discrete25Box = (CheckBoxPreference) findPreference("enable_Discrete2_5");
                discrete25Box.setOnPreferenceChangeListener(this);

                interleaved25Box = (CheckBoxPreference) findPreference("enable_Interleaved_2_5");
                interleaved25Box.setOnPreferenceChangeListener(this);
            }

            // upcA
            upcABox = (CheckBoxPreference) findPreference("enable_UPC_A");
            upcABox.setOnPreferenceChangeListener(this);
            // upcE
            upcEBox = (CheckBoxPreference) findPreference("enable_UPC_E");
            upcEBox.setOnPreferenceChangeListener(this);
            // ean-13
            ean13Box = (CheckBoxPreference) findPreference("enable_EAN_13");
            ean13Box.setOnPreferenceChangeListener(this);
            // ean-8
            ean8Box = (CheckBoxPreference) findPreference("enable_EAN_8");
            ean8Box.setOnPreferenceChangeListener(this);
            // code_128
            code128Box = (CheckBoxPreference) findPreference("enable_Code_128");
            code128Box.setOnPreferenceChangeListener(this);

            code93Box = (CheckBoxPreference) findPreference("enable_Code_93");
            code93Box.setOnPreferenceChangeListener(this);

            code11Box = (CheckBoxPreference) findPreference("enable_Code_11");
            code11Box.setOnPreferenceChangeListener(this);

            msiBox = (CheckBoxPreference) findPreference("enable_MSI");
            msiBox.setOnPreferenceChangeListener(this);

            upcE1Box = (CheckBoxPreference) findPreference("enable_UPC_E1");
            upcE1Box.setOnPreferenceChangeListener(this);

            uccEan128Box = (CheckBoxPreference) findPreference("enable_UCC_EAN_128");
            uccEan128Box.setOnPreferenceChangeListener(this);

            code39Box = (CheckBoxPreference) findPreference("enable_Code_39");
            code39Box.setOnPreferenceChangeListener(this);

            rss14Box = (CheckBoxPreference) findPreference("enable_RSS_14");
            rss14Box.setOnPreferenceChangeListener(this);

            rssLimitedBox = (CheckBoxPreference) findPreference("enable_RSS_Limited");
            rssLimitedBox.setOnPreferenceChangeListener(this);

            rssExpandedBox = (CheckBoxPreference) findPreference("enable_RSS_Expanded");
            rssExpandedBox.setOnPreferenceChangeListener(this);

            booklandBox = (CheckBoxPreference) findPreference("enable_Bookland_EAN");
            booklandBox.setOnPreferenceChangeListener(this);

            // By this point every shared key has been looked up in the loaded layout, so both
            // layouts must define them all.
            this.addCheckBoxes();
            // codeDefaultsPending is a one-shot request. When it is 1, the defaults overwrite the
            // stored choices once, and clearing it to 0 afterwards lets later openings keep what
            // the user set.
            if (Constants.codeDefaultsPending == 1) {
                this.applyDecodeTypeDefaults();
            }
            Constants.codeDefaultsPending = 0;
            intent = new Intent();
        }

        CheckBoxPreference qrCodeBox;
        CheckBoxPreference dataMatrixBox;
        CheckBoxPreference maxiCodeBox;
        CheckBoxPreference hanXinBox;
        CheckBoxPreference pdfBox;
        CheckBoxPreference discrete25Box;
        CheckBoxPreference interleaved25Box;
        CheckBoxPreference upcABox;
        CheckBoxPreference upcEBox;
        CheckBoxPreference ean13Box;
        CheckBoxPreference ean8Box;
        CheckBoxPreference code128Box;
        CheckBoxPreference code93Box;
        CheckBoxPreference code11Box;
        CheckBoxPreference msiBox;
        CheckBoxPreference upcE1Box;
        CheckBoxPreference uccEan128Box;
        CheckBoxPreference code39Box;
        CheckBoxPreference rss14Box;
        CheckBoxPreference rssLimitedBox;
        CheckBoxPreference rssExpandedBox;
        CheckBoxPreference booklandBox;
        SwitchPreference allCodeTypesSwitch;
        CheckBoxPreference selectAllBox;
        /**
         * Starts at 1 but is overwritten from preferences in each onCreate before a layout is
         * chosen.
         */
        static private int decodeType = 1;

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {

            Log.d(TAG, preference.getTitle() + "value" + o);

            // Every preference given this listener is a check box, so the new value is a Boolean.
            // Turning Code 39 off, for example, broadcasts action enable_Code_39 with STATE false.
            intent.setAction(preference.getKey());
            intent.putExtra(stateKey, ((Boolean) o).booleanValue());
            // Toggling select-all checks or clears every collected box in turn. The broadcast that
            // follows carries only the select_all_code key.
            if (preference.equals(selectAllBox)) {
                if ((Boolean) o) {
                    checkAll();
                } else {
                    uncheckAll();
                }
            }
            getActivity().sendBroadcast(intent);
            // Returning true lets the preference store the new state.
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            return true;
        }

        /**
         * Filled by addCheckBoxes, and empty until onCreate runs, so checkAll and uncheckAll do
         * nothing before then.
         */
        private List<CheckBoxPreference> checkBoxes = new ArrayList<>();
        private String stateKey = "STATE";
    }

}
