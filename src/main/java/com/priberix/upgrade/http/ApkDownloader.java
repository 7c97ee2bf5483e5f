/*
 * Fetches an update package over HTTP and hands it to the system installer. startDownload starts a
 * worker thread that calls download to stream the body into a file. The worker then checks the
 * file against the expected hash with hashMatches, and only after that fires an ACTION_VIEW intent
 * with the package MIME type. The shared instance holds no state, so concurrent downloads are
 * independent, except that two with the same file name write to the same path.
 */
package com.priberix.upgrade.http;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.priberix.bugreport.Logger;
import com.priberix.bugreport.MD5Util;
import com.priberix.upgrade.model.UpdateMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloader {

    private static ApkDownloader instance = null;

    public static synchronized ApkDownloader getInstance() {
        if (instance == null)
            instance = new ApkDownloader();
        return instance;
    }

    private ApkDownloader() {}

    /**
     * Downloads message's apkDownloadUrl on a new thread into the app's external files dir (the
     * cache dir when there is none). The file is installed only when its MD5 matches apkHash;
     * otherwise, or when the download fails, it is deleted.
     */
    public void startDownload(final Context context, final UpdateMessage message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = download(context, message);
                if (file == null) return;
                // A null apkHash also fails this check, so a message without a hash never leads to
                // an install.
                if (!hashMatches(file, message.getApkHash())) {
                    Logger.E("apk hash mismatch: " + message.getApkDownloadUrl());
                    file.delete();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                // The context may not be an Activity, and starting an activity from a non-Activity
                // context needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A failure to launch the installer is only logged, and the downloaded file stays
                // on disk.
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "ApkDownload").start();
    }

    private File download(Context context, UpdateMessage message) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // The result of mkdirs is ignored. If the directory still does not exist, the
        // FileOutputStream below throws and download returns null.
        dir.mkdirs();
        String name = message.getApkName();
        // Only the last path element of apkName is used, so it cannot point outside dir.
        name = (name == null) ? "" : new File(name).getName();
        // Names such as "/" or "" come out empty from getName and fall back to a fixed name.
        if (name.length() == 0) {
            name = "update.apk";
        }
        File file = new File(dir, name);

        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(message.getApkDownloadUrl()).openConnection();
            connection.setConnectTimeout(10000); //10 seconds
            connection.setReadTimeout(30000);
            // A non-200 answer returns before the file is opened, so no new file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The stream is closed inside the try, so a failing final flush counts as a failed
            // download and the file is deleted. out is then nulled so that finally does not close
            // it a second time.
            out.close();
            out = null;
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the partly written file, so no truncated package is left behind under the
            // expected name.
            file.delete();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Case-insensitive, ignoring leading zeros: MD5Util.getFileMD5 drops them, so "0a1b..." and
     * "a1b..." are the same hash.
     */
    private static boolean hashMatches(File file, String apkHash) {
        if (apkHash == null) return false;
        try {
            String md5 = MD5Util.getFileMD5(file);
            // Example: a file MD5 of "a1b2..." matches an apkHash of " 0A1B2... ", once the
            // whitespace is trimmed, the leading zero is dropped and case is ignored.
            return md5 != null && trimZeros(md5).equalsIgnoreCase(trimZeros(apkHash.trim()));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String trimZeros(String hash) {
        int i = 0;
        while (i < hash.length() - 1 && hash.charAt(i) == '0') i++;
        return hash.substring(i);
    }
}
