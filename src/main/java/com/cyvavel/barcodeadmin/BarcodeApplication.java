/*
 * Clears the shared static locked flag whenever the application process starts.
 */
package com.cyvavel.barcodeadmin;

public class BarcodeApplication extends BaseApplication {
    public static Boolean locked = false;

    @Override
    public void onCreate() {
        super.onCreate();
        locked = false;
    }

}
