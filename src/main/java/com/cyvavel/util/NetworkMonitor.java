/*
 * Reports whether Wi-Fi is connected, using system services looked up once when the object is
 * built. getInstance keeps a single lazily created instance, and isConnected asks the
 * ConnectivityManager for the Wi-Fi network's state.
 */
package com.cyvavel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkMonitor {
    public String status = "";
    private final int levelLow = 2;
    private final int levelMid = 3;
    private final int levelHigh = 4;
    private final int levelUnknown = -1;
    private static NetworkMonitor instance = null;
    private TelephonyManager telephonyManager = null;
    private WifiManager wifiManager = null;
    private ConnectivityManager connectivityManager = null;
    private WifiInfoHelper wifiHelper = null;

    /**
     * If any lookup throws, the remaining fields stay null and isConnected then returns false.
     */
    public NetworkMonitor(Context context) {
        try {
            telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiHelper = new WifiInfoHelper(context);
        } catch (Exception e) {
            System.out.println("网路崩溃");
        }
    }

    /**
     * Only the first caller's context is used; later contexts are ignored, and this check is not
     * synchronized.
     */
    public static NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkMonitor(context);
        }
        return instance;
    }

    /**
     * Only the Wi-Fi network is checked, so a device on mobile data alone returns false.
     */
    public boolean isConnected() {
        if (this.connectivityManager != null) {
            NetworkInfo wifiInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // States such as CONNECTING or DISCONNECTED, or no Wi-Fi network info at all, give
            // false.
            return wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED;

        } else {
            System.out.println("gps connect is null");
            return false;
        }
    }

}
