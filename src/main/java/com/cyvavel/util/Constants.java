package com.cyvavel.util;

/**
 * Mutable shared settings: every field is public static and any caller can reassign it.
 */
public class Constants {
    public static int pageSizeA = 0;
    public static int pageSizeB = 0;
    public static boolean enabled = false;
    public static long timeoutMillis = 52;
}
