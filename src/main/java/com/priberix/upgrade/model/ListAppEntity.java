package com.priberix.upgrade.model;

/**
 * One app entry of the update server's answer, filled by Gson from the JSON keys of the same
 * names. A missing versionCode stays 0.
 */
public class ListAppEntity {
    private String versionName;
    private String changeLog;
    private String apkDownloadUrl;
    private String apkName;
    private String appName;
    private String apkHash;
    private int versionCode;

    public String getApkDownloadUrl() {
        return apkDownloadUrl;
    }

    public String getApkHash() {
        return apkHash;
    }

    public String getApkName() {
        return apkName;
    }

    public String getAppName() {
        return appName;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
