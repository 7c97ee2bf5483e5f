/*
 * Writes a boolean into the app-private "configuration" preferences file; lastDecodeImageEnabled
 * is a shared static flag that nothing here reads or sets.
 */
package com.cyvavel.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigStore {
	public static boolean lastDecodeImageEnabled = false;

	public static void saveBoolean(Context context, String key, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		// apply() updates the in-memory copy at once and writes to disk in the background, so
		// failures are not reported to the caller.
		editor.apply();
	}
}
