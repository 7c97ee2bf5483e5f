/*
 * Keeps the Wi-Fi connection info as read once in the constructor; the snapshot is not refreshed
 * later.
 */
package com.cyvavel.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiInfoHelper {
	private WifiInfo mWifiInfo;
	private WifiManager mWifiManager;
	
	
	public WifiInfoHelper(Context context){
		mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		mWifiInfo = mWifiManager.getConnectionInfo();
	}
}
