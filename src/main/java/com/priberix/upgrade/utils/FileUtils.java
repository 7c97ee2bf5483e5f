/*
 * Lets the upgrade code reach a cache directory through the Context held by UiUtils.
 */
package com.priberix.upgrade.utils;

import java.io.File;

public class FileUtils {

    /**
     * The cache dir of UiUtils.getContext().
     */
    public static File getCacheDir() {
        return UiUtils.getContext().getCacheDir();
    }
}
