/*
 * Holds the details of one available update (version name, change log, download URL, file and app
 * names, and a hash) and lets it be passed between Android components as a Parcelable. The creator
 * rebuilds it with the private constructor, which reads the fields in the same order that
 * writeToParcel writes them.
 */
package com.priberix.upgrade.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateMessage implements Parcelable {
    private String versionName;
    private String changeLog;
    private String apkDownloadUrl;
    private String apkName;
    private String appName;
    private String apkHash;

    public UpdateMessage(){}

    /**
     * Reads must follow writeToParcel's order exactly; reordering either side would swap field
     * values.
     */
    private UpdateMessage (Parcel in) {
        versionName = in.readString();
        changeLog = in.readString();
        apkDownloadUrl = in.readString();
        apkName = in.readString();
        appName = in.readString();
        apkHash = in.readString();
    }

    /**
     * Returns 0 because no field carries a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this creator to rebuild instances and arrays on the receiving side.
     */
    public static final Parcelable.Creator<UpdateMessage> CREATOR = new Parcelable.Creator<UpdateMessage>() {
        public UpdateMessage createFromParcel(Parcel in) {
            return new UpdateMessage(in);
        }

        public UpdateMessage[] newArray(int size) {
            return new UpdateMessage[size];
        }
    };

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

    public void setApkDownloadUrl(String apkDownloadUrl) {
        this.apkDownloadUrl = apkDownloadUrl;
    }

    public void setApkHash(String apkHash) {
        this.apkHash = apkHash;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }

    public void setVersionName(String version) {
        this.versionName = version;
    }

    /**
     * Writes every field as a string, and the flags argument is not used; any new field must be
     * added here and to the Parcel constructor at the same position.
     */
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(versionName);
        dest.writeString(changeLog);
        dest.writeString(apkDownloadUrl);
        dest.writeString(apkName);
        dest.writeString(appName);
        dest.writeString(apkHash);
    }
}
