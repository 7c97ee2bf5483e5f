/*
 * Runs a version check for an installed package on a background thread. It builds the query from
 * the package name, MD5Util.getSign's value and the installed versionCode. UpdateProtocol then
 * fetches and parses the server's answer, and the outcome is reported through ICheckResult. The
 * Context is stored in UiUtils before the thread starts, so helpers that read UiUtils.getContext
 * during the check can see it.
 */
package com.priberix.upgrade;

import android.content.Context;

import com.priberix.bugreport.FileUtil;
import com.priberix.bugreport.MD5Util;
import com.priberix.upgrade.http.UpdateProtocol;
import com.priberix.upgrade.model.ListAppEntity;
import com.priberix.upgrade.model.UrlParams;
import com.priberix.upgrade.utils.UiUtils;

public class UpdateManager {

    private static UpdateManager instance = null;

    /**
     * Creates the single instance on first use. It is synchronized so that two threads calling at
     * the same moment get the same object.
     */
    public static synchronized UpdateManager getInstance() {
        if (instance == null)
            instance = new UpdateManager();
        return instance;
    }

    private UpdateManager() {}

    /**
     * Asks the server for the latest version of packageName on a new thread; an answer cached
     * under packageName within UpdateProtocol.CHECK_TIME is used instead. A server versionCode
     * above the installed one gives onExistNewVersion, an equal or lower one onNotNeedUpdate, and
     * no usable answer (offline, HTTP failure, empty or unparsable body) onNetError.
     */
    public void checkVersion(final Context context, final String packageName, final ICheckResult result) {
        UiUtils.setContext(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read once on the worker thread; the same value goes into the query and into the
                // comparison below.
                final int versionCode = FileUtil.getVersionCode(context, packageName);
                final String params = new UrlParams(packageName,
                        MD5Util.getSign(context, packageName), versionCode).toString();
                UpdateProtocol protocol = new UpdateProtocol() {
                    @Override
                    public String getParams() {
                        return params;
                    }
                };

                ListAppEntity entity = null;
                try {
                    // Any exception from query or parseJson leaves entity null, and the check then
                    // reports onNetError.
                    entity = protocol.parseJson(protocol.query(packageName));
                } catch (Exception e) {
                    // A body that is not valid JSON counts as no answer.
                    e.printStackTrace();
                }

                // With no callback the whole query still runs; only the reporting is skipped.
                if (result == null) return;
                if (entity == null) {
                    result.onNetError();
                } else if (entity.getVersionCode() > versionCode) {
                    result.onExistNewVersion(entity);
                } else {
                    result.onNotNeedUpdate();
                }
            }
        }, "UpdateCheck").start();
    }
}
