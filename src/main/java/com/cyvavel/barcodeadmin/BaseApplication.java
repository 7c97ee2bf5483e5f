package com.cyvavel.barcodeadmin;

import appstore.sdk.crash.report.AppStoreConfig;
import appstore.sdk.crash.report.BackgroundExecutor;
import appstore.sdk.crash.report.CrashHandler;
import appstore.sdk.crash.report.NetworkUtils;

import android.app.Application;
import android.content.pm.PackageManager;

public class BaseApplication extends Application {
    private static Application instance;

    public static Boolean isInitialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isInitialized = false;

        // Install the crash handler, keeping the previous default handler for delegation
        CrashHandler handler = CrashHandler.getInstance();
        handler.context = getApplicationContext();
        handler.application = this;
        // Read before the next line installs the handler; reading it afterwards would return the
        // handler itself, and delegation would loop.
        handler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);

        String token = null;
        // Any failure here, such as an unknown package name or absent meta-data, leaves the token
        // null, which skips the pending-report upload below.
        try {
            token = "Token " + handler.context.getPackageManager().getApplicationInfo(handler.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.priberix.appstore.token");
        } catch (Exception e) {
            token = null;
        }

        AppStoreConfig.authToken = token;

        // Upload a pending crash report when a connection and a token are available
        if (NetworkUtils.isConnected(handler.context)) {
            String report = handler.loadPendingReport();
            if (report != null && AppStoreConfig.authToken != null) {
                BackgroundExecutor.execute(new CrashHandler.ReportUploadTask(handler, report));
            }
        }
    }
}
