/*
 * Shows the welcome layout and forwards to MainActivity; only on the first launch does it also
 * start BarcodeService, clear the first-run flag and pass any saved decode type along.
 */
package com.cyvavel.barcodeadmin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvavel.util.PrefsHelper;
import com.cyvavel.barcodeadmin.service.BarcodeService;

public class WelcomeActivity extends Activity {
    /**
     * Assigned only on a first launch, so it stays null on later launches unless set elsewhere.
     */
    public static String decodeType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        System.out.println("打印版本：2");

        // Defaults to true, so a missing preference counts as a first launch.
        Boolean isFirst = PrefsHelper.loadBoolean(getApplicationContext(), "isFirst", true);
        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
        if (isFirst) {
            startService(new Intent(this, BarcodeService.class));
            PrefsHelper.saveBooleanPref(getApplicationContext(), "isFirst", false);
            decodeType = PrefsHelper.loadString(getApplicationContext(), "decodeType", "");
            // The empty default means no saved type, so the extra is left off.
            if (!decodeType.equals("")) {
                intent.putExtra("DecodeType", decodeType);
            }
        }
        startActivity(intent);
        // Closing this activity keeps it off the back stack.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
