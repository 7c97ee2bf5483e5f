/*
 * Static helpers for the bug reporter: checking external storage, stripping a path's directory and
 * extension, deleting a file or a directory's plain files, reporting available and total memory as
 * readable sizes, and looking up a package's version code. The methods share no state and can be
 * called in any order. An IOException while reading the total memory yields a zero size, and any
 * failure in the version lookup yields 0.
 */
package com.priberix.bugreport;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileUtil {

    public static final String FILE_EXTENSION_SEPARATOR = ".";

    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Returns the text after the last separator and before the last dot, but counts the dot as an
     * extension only if it comes after that separator. For example, "/a/b.c/file" gives "file"
     * because its dot is in a directory name, while "/a/file.txt" gives "file". Null or empty
     * input is returned unchanged.
     */
    public static String getFileNameWithoutExtension(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            int extenPosi = filePath.lastIndexOf(FILE_EXTENSION_SEPARATOR);
            int filePosi = filePath.lastIndexOf(File.separator);
            // With no separator, only the part from the last dot on is cut, so "report.tar.gz"
            // becomes "report.tar".
            if (filePosi == -1)
                return (extenPosi == -1 ? filePath : filePath
                        .substring(0, extenPosi));
            if (extenPosi == -1)
                return filePath.substring(filePosi + 1);
            return (filePosi < extenPosi ? filePath.substring(filePosi + 1,
                    extenPosi) : filePath.substring(filePosi + 1));
        }
        return filePath;
    }

    /**
     * 删除文件
     */
    public static void delete(String path, FilenameFilter filter) {
        // A file is deleted outright. For a directory, only its plain files that match the filter
        // (all of them when the filter is null) are removed, without recursion. The directory and
        // its subdirectories stay, and failed deletions are ignored.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            }
            if (file.isDirectory()) {
                File[] files = null;
                if (filter != null) {
                    files = file.listFiles(filter);
                } else {
                    files = file.listFiles();
                }
                // listFiles returns null when the directory cannot be listed.
                if (files != null) {
                    for (File f : files) {
                        if (f.isFile()) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取应用程序系统剩余内存
     */
    public static String getAvailMemory(Context context) {
        // Asks ActivityManager for the system's currently available memory in bytes and formats it
        // with Android's size formatter.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return Formatter.formatFileSize(context, mi.availMem);
    }

    /**
     * 获取应用程序系统总内存
     */
    public static String getTotalMemory(Context context) {
        long total_memory = 0;
        String path = "/proc/meminfo";
        String first_line = null;
        int total_memory_size = 0;
        try {
            FileReader fr = new FileReader(path);
            BufferedReader brs = new BufferedReader(fr, 8192);
            // The first line of /proc/meminfo has the form "MemTotal: <n> kB", so splitting on
            // whitespace puts the number at index 1.
            first_line = brs.readLine();//读取meminfo第一行,系统总内存大小
            String[] arrayS = first_line.split("\\s+");

            for (String num : arrayS) {
                Logger.D(first_line + ":" + num + "\t");
            }

            total_memory_size = Integer.valueOf(arrayS[1]).intValue();//获得系统总内存,单位是KB
            // Multiplying by a long avoids int overflow: 3,000,000 kB becomes 3,072,000,000 bytes,
            // which is above Integer.MAX_VALUE.
            total_memory = total_memory_size * 1024L;
            brs.close();
        } catch (IOException e) {
        }
        // If the read fails with an IOException, total_memory is still 0, so a zero size is
        // formatted.
        return Formatter.formatFileSize(context, total_memory);
    }

    /**
     * apk包的版本
     */
    public static int getVersionCode(Context context, String packageName) {
        // Stays 0 when the package is not installed or the lookup throws.
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

}
