/*
 * Bug-report payload. The constructor reads the device serial, app package name,
 * signing-certificate MD5 and version code, and the caller supplies the log, timestamp and extra
 * info. toStream writes all of these as one JSON object, and the setters can overwrite any field
 * before that.
 */
package com.priberix.bugreport;

import android.content.Context;
import android.os.Build;

import com.priberix.bugreport.io.JsonStream;

import java.io.IOException;

public class Report implements JsonStream.Streamable {

    private String sn; //设备序列号

    private String packageName;

    private String releaseKeyHash; //签名的md5

    private int versionCode;

    private String datetime;

    private String log;

    private String info;

    /**
     * Runs two package-manager lookups. If the signature lookup fails, releaseKeyHash becomes
     * null, and if the version lookup fails, versionCode becomes 0.
     */
    public Report(Context context, String log, String datetime, String info) {
        super();
        sn = Build.SERIAL;
        packageName = context.getPackageName();
        releaseKeyHash = MD5Util.getSign(context, packageName);
        versionCode = FileUtil.getVersionCode(context, packageName);
        this.log = log;
        this.datetime = datetime;
        this.info = info;
    }

    @Override
    public void toStream(JsonStream stream) throws IOException {
        // These names are the JSON keys sent. JsonStream turns off null serialization, so a null
        // field such as a missing releaseKeyHash is left out of the object, while versionCode, an
        // int, is always written.
        stream.beginObject();
        stream.name("sn").value(sn);
        stream.name("packageName").value(packageName);
        stream.name("releaseKeyHash").value(releaseKeyHash);
        stream.name("versionCode").value(versionCode);
        stream.name("datetime").value(datetime);
        stream.name("log").value(log);
        stream.name("info").value(info);
        stream.endObject();
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getReleaseKeyHash() {
        return releaseKeyHash;
    }

    public void setReleaseKeyHash(String releaseKeyHash) {
        this.releaseKeyHash = releaseKeyHash;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
