/*
 * Holds the package name, release key hash and version code of an app, and renders them as
 * query-string fragments that start with "&". The fragments are meant to be added to a URL that
 * already has a "?" part, such as the update-check URL.
 */
package com.priberix.upgrade.model;

public class UrlParams {
    private String packageName;
    private String releaseKeyHash;
    private int versionCode;

    /**
     * Fields stay null and 0 until setters are called, and toString then prints "null" for the
     * strings.
     */
    public UrlParams(){}

    public UrlParams(String packageName, String releaseKeyHash, int versionCode){
        this.packageName = packageName;
        this.releaseKeyHash = releaseKeyHash;
        this.versionCode = versionCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getReleaseKeyHash() {
        return releaseKeyHash;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setReleaseKeyHash(String releaseKeyHash) {
        this.releaseKeyHash = releaseKeyHash;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * For example, ("a", "h", 3) gives "&packageName=a&releaseKeyHash=h&versionCode=3"; values are
     * not URL-encoded.
     */
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("&packageName=");
        builder.append(getPackageName());
        builder.append("&releaseKeyHash=");
        builder.append(getReleaseKeyHash());
        builder.append("&versionCode=");
        builder.append(getVersionCode());
        return builder.toString();
    }
    /**
     * Same as toString but with the key hash left out, so ("a", "h", 3) gives
     * "&packageName=a&versionCode=3".
     */
    public String toStringWithoutKeyHash(){
        StringBuilder builder = new StringBuilder();
        builder.append("&packageName=");
        builder.append(getPackageName());
        builder.append("&versionCode=");
        builder.append(getVersionCode());
        return builder.toString();
    }
}
