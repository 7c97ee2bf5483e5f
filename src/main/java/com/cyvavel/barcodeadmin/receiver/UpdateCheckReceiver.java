/*
 * Drives update checks from system clock broadcasts. Each time tick increments a shared counter in
 * Constants, and on qualifying ticks the app first asks the package manager whether a listed
 * app-store service answers the check intent. Only when none does is UpdateManager asked to check
 * this app's own package, with this receiver as the callback. A new version is handed to the
 * handler given at register as a message with arg1 set to 1. The no-update and network-error
 * results are ignored.
 */
package com.cyvavel.barcodeadmin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;

import com.cyvavel.util.Constants;
import com.priberix.upgrade.ICheckResult;
import com.priberix.upgrade.UpdateManager;
import com.priberix.upgrade.model.UpdateMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UpdateCheckReceiver extends BroadcastReceiver implements ICheckResult {

    private static UpdateCheckReceiver instance = null;

    private Context context = null;

    public static UpdateCheckReceiver getInstance() {
        if (instance == null)
            instance = new UpdateCheckReceiver();
        return instance;
    }

    private Handler handler = null;

    /**
     * Package names of app stores that take over update checks, tried in list order.
     */
    List< String > appStorePackages = listOf( "com.priberix.appstore" );

    /**
     * Queries every service matching the intent and returns the first listed store package found
     * among them, or null when none matches.
     */
    private String findAppStorePackage(Context context, Intent intent) {
        List< ResolveInfo > resolveInfo =
                context.getPackageManager().queryIntentServices(intent,
                        PackageManager.MATCH_ALL);
        System.out.println( resolveInfo );
        if ( resolveInfo != null ) {
            for( String pkgName : appStorePackages )
                if ( containsPackage( resolveInfo, pkgName ) )
                    return pkgName;
        }
        return null;
    }

    /**
     * Wraps the varargs in a fixed, read-only list.
     */
    private static List<String> listOf(String... items) {
        return Collections.unmodifiableList(Arrays.asList(items));
    }

    /**
     * Compares against serviceInfo, which is filled in for results of queryIntentServices.
     */
    private static boolean containsPackage(Iterable< ResolveInfo > resolveInfo, String pkgName) {
        for( ResolveInfo info : resolveInfo )
            if  ( pkgName.equals( info.serviceInfo.packageName ) )
                return true;
        return false;
    }

    /**
     * Time ticks are delivered only to receivers registered at runtime, which is why this method
     * exists. The handler is kept for onExistNewVersion.
     */
    public Intent register(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK );
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        return this.context.registerReceiver(getInstance(), filter);
    }

    public void unregister(Context context) {
        // Besides unregistering, this clears the singleton, so the next getInstance creates a new
        // receiver that must be registered again.
        if ( this.context == context ) {
            context.unregisterReceiver(this);
            this.context = null;
            instance = null;
        }
    }

    @Override
    public void onExistNewVersion(UpdateMessage message) {
        // arg1 = 1 marks a new version, with the UpdateMessage as obj. If no handler was given,
        // the message is dropped.
        Message o = new Message();
        o.arg1 = 1;
        o.obj = message;
        if (handler != null)
        handler.sendMessage(o);
    }

    @Override
    public void onNotNeedUpdate() {
    }

    @Override
    public void onNetError() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // check for updates once every 120 time ticks, unless an app store handles it
        if ( Intent.ACTION_TIME_TICK.equals( action ) &&  Constants.timeTickCount++ % 120  == 0 ) {
            // Uses the context stored by register rather than the one passed in.
            if ( findAppStorePackage(context, new Intent("appstore.intent.action.CHECK")) == null )
                UpdateManager.getInstance().checkVersion(this.context, this.context.getPackageName(), this);
        }
    }
}
