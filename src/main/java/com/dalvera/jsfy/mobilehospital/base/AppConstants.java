/*
 * Fixed app identifiers and web addresses; HOME_URL adds the start page path to HOME_ADDRESS and
 * is the default home address that BasePreference returns.
 */
package com.dalvera.jsfy.mobilehospital.base;

public class AppConstants {
    public static final String APP_TYPE= "1";
    public static final String APK_VERSION_TYPE = "1";
    public static final String APK_FILE_NAME = "NpAndroid_jsfy.apk";
    public static final String HOME_ADDRESS = "https://mobile.hospital.example";
    public static final String HOME_URL = HOME_ADDRESS +"/webContent/w&c/pages/index.html";
}
