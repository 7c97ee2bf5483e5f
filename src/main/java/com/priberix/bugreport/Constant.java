/*
 * Holds the crash upload endpoint and an authorization token that stays null until setToken;
 * CrashHandler checks for null before posting.
 */
package com.priberix.bugreport;

public class Constant {
    public static String CrashEndpoint = "https://appstore.example/api/crash/";
    public static String token;

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        Constant.token = token;
    }
}
