/*
 * Lets UpdateManager compare the server's versionCode with the installed one, while the rest of
 * the entry is passed on as an UpdateMessage.
 */
package com.priberix.upgrade.model;

/**
 * One app entry of the update server's answer: UpdateMessage's fields and the versionCode, filled
 * by Gson from the JSON keys of the same names. A missing versionCode stays 0.
 */
public class ListAppEntity extends UpdateMessage {
    private int versionCode;

    public int getVersionCode() {
        return versionCode;
    }
}
