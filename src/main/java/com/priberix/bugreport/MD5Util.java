/*
 * Produces MD5 digests in three forms: a file's content as hex, the first signing certificate of
 * an installed package as hex, and arbitrary bytes as a raw digest. getSign fetches signatures
 * through getRawSignature and hex-encodes the first one with getMessageDigest. Failures along that
 * signature path are logged and returned as null rather than thrown.
 */
package com.priberix.bugreport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    private static void stdout(String info) {
        Log.d("MD5", "stdout() called with: code = [" + info + "]");
    }

    private static void errout(String info) {
        Log.d("MD5", "errout() called with: reason = [" + info + "]");
    }

    /**
     * 获取文件的MD5值
     */
    public static String getFileMD5(File updateFile) throws IOException, NoSuchAlgorithmException {
        // Directories and missing paths return null. The file is read in 1 KB chunks, so it is
        // never held in memory whole.
        if (updateFile.isFile()) {
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(updateFile);
            int len;
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
            // Signum 1 makes the digest read as positive. toString(16) drops leading zeros, so a
            // digest whose first byte is 0x0a yields 31 characters, unlike the fixed 32 from
            // getMessageDigest.
            BigInteger bigInt = new BigInteger(1, digest.digest());
            return bigInt.toString(16);
        } else {
            return null;
        }
    }

    /**
     * 根据包名获取程序的签名信息
     */
    private static Signature[] getRawSignature(Context context, String packageName) {
        // A null or empty package name, an unknown package or null package info each log a reason
        // and return null.
        if (packageName == null || packageName.length() == 0) {
            errout("获取签名失败，包名为 null");
            return null;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            // The GET_SIGNATURES flag is what fills packageInfo.signatures.
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                errout("信息为 null, 包名 = " + packageName);
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            errout("包名没有找到...");
            return null;
        }
        return packageInfo.signatures;
    }

    /**
     * 签名信息生成字符串
     */
    public static String getSign(Context context, String packageName) {
        Signature[] signs = getRawSignature(context, packageName);
        // Only the first signature is hashed, and an empty array is treated like a missing one.
        if (signs == null || signs.length == 0) {
            errout("signs is null");
            return null;
        }
        stdout(MD5Util.getMessageDigest(signs[0].toByteArray()));
        return MD5Util.getMessageDigest(signs[0].toByteArray());
    }

    /**
     * Each digest byte becomes two lowercase hex characters, so the result is always 32
     * characters, or null if MD5 is unavailable. The masks are needed because the byte is
     * sign-extended to int: 0xA3 is -93, ">>> 4 & 0xf" gives 10 ('a') and "& 0xf" gives 3.
     */
    private static String getMessageDigest(byte[] signBytes) {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        String digestStr = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(signBytes);
            byte[] bytes = md.digest();
            int j = bytes.length;
            char[] chars = new char[j * 2];
            int k = 0;
            for (byte b : bytes) {
                chars[k++] = hexDigits[b >>> 4 & 0xf];
                chars[k++] = hexDigits[b & 0xf];
            }
            digestStr = new String(chars);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digestStr;
    }

    /**
     * Returns the 16-byte MD5 digest. It returns null if getting or running the digest throws,
     * such as for null data.
     */
    public static byte[] getRawDigest(byte[] data) {
        byte[] digestData = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            digestData = md.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digestData;
    }
}
