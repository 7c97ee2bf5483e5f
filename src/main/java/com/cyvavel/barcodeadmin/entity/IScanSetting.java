/*
 * Holds one set of scanner options as plain int fields and carries them across a Binder call.
 * writeToParcel writes the fields in a fixed order, and the Parcel constructor reads them back in
 * that same order. CREATOR is what the Parcelable machinery calls to rebuild an instance on the
 * receiving side. toString prints every field, with suffixConfig shown element by element, for
 * logging.
 */
package com.cyvavel.barcodeadmin.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Scanner settings a client hands to IScanAIDL.applySettings. The fields are read and written in
 * the same order on both sides of the parcel.
 */
public class IScanSetting implements Parcelable {
    public int keyOutputMode;
    public int encode;
    public int vibrator;
    public int scanKey;
    /**
     * [0] the separator (0 enter, 1 tab, 2 dot, 3 star), [1] 1 to append it.
     */
    public int[] suffixConfig = new int[2];
    public int tone;
    public int led;
    public int continuous;
    public int volume;
    public int lightLevel;
    public int mobilePhone;
    public int defaultSettings;
    public int laserOnTime;
    public int keyBoot;
    public int callback;
    public int trigger;
    public int handsFree;

    public IScanSetting() {
    }

    /**
     * Each read must match the type and position of the matching write in writeToParcel.
     * Inserting, dropping or reordering a field on one side only shifts every later value into the
     * wrong field.
     */
    protected IScanSetting(Parcel in) {
        keyOutputMode = in.readInt();
        encode = in.readInt();
        vibrator = in.readInt();
        scanKey = in.readInt();
        // createIntArray reads the length that writeIntArray wrote and then that many ints, so the
        // array keeps whatever length the sender used. A null array on the sending side comes back
        // null, not as the two-element default.
        suffixConfig = in.createIntArray();
        tone = in.readInt();
        led = in.readInt();
        continuous = in.readInt();
        volume = in.readInt();
        lightLevel = in.readInt();
        mobilePhone = in.readInt();
        defaultSettings = in.readInt();
        laserOnTime = in.readInt();
        keyBoot = in.readInt();
        callback = in.readInt();
        trigger = in.readInt();
        handsFree = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(keyOutputMode);
        dest.writeInt(encode);
        dest.writeInt(vibrator);
        dest.writeInt(scanKey);
        dest.writeIntArray(suffixConfig);
        dest.writeInt(tone);
        dest.writeInt(led);
        dest.writeInt(continuous);
        dest.writeInt(volume);
        dest.writeInt(lightLevel);
        dest.writeInt(mobilePhone);
        dest.writeInt(defaultSettings);
        dest.writeInt(laserOnTime);
        dest.writeInt(keyBoot);
        dest.writeInt(callback);
        dest.writeInt(trigger);
        dest.writeInt(handsFree);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so there are no special contents to flag.
        return 0;
    }

    /**
     * Parcelable needs this public static field named CREATOR; without it the receiving side
     * cannot rebuild the type from a parcel.
     */
    public static final Creator<IScanSetting> CREATOR = new Creator<IScanSetting>() {
        @Override
        public IScanSetting createFromParcel(Parcel in) {
            return new IScanSetting(in);
        }

        @Override
        public IScanSetting[] newArray(int size) {
            return new IScanSetting[size];
        }
    };

    @Override
    public String toString() {
        return "IScanSetting{keyOutputMode=" + keyOutputMode + ", encode=" + encode
                + ", vibrator=" + vibrator + ", scanKey=" + scanKey
                + ", suffixConfig=" + Arrays.toString(suffixConfig) + ", tone=" + tone
                + ", led=" + led + ", continuous=" + continuous + ", volume=" + volume
                + ", lightLevel=" + lightLevel + ", mobilePhone=" + mobilePhone
                + ", defaultSettings=" + defaultSettings + ", laserOnTime=" + laserOnTime
                + ", keyBoot=" + keyBoot + ", callback=" + callback + ", trigger=" + trigger
                + ", handsFree=" + handsFree + "}";
    }
}
