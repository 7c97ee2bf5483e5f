package com.cyvavel.barcodeadmin;

import android.app.Application;

import com.priberix.bugreport.CrashHandler;

public class BaseApplication extends Application {
    private static Application instance;

    public static Boolean isInitialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isInitialized = false;

        // Installs the crash handler (keeping the previous default handler), reads the token from
        // the manifest meta-data and uploads a pending crash report when online and a token is set.
        CrashHandler.getInstance().init(this);
    }
}
