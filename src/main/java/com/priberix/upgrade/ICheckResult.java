/*
 * Receives the result of one update check through one of its three methods.
 */
package com.priberix.upgrade;

import com.priberix.upgrade.model.UpdateMessage;

/**
 * Outcome of UpdateManager.checkVersion. Called on the background thread that made the check.
 */
public interface ICheckResult {

    void onExistNewVersion(UpdateMessage message);

    void onNotNeedUpdate();

    void onNetError();
}
