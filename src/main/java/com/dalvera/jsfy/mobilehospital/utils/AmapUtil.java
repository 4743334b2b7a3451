/*
 * Opens route planning in one of two map apps. Each goTo method builds that app's scheme URI from
 * the caller's strings, and startMap sends it as a VIEW intent pinned to that app's package.
 * isInstallByRead tells whether a package is present by checking for its directory under the
 * system data directory. Callers can use it to choose an app before calling the matching goTo
 * method.
 */
package com.dalvera.jsfy.mobilehospital.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * 调起百度地图、高德地图的路线规划
 */
public class AmapUtil {

    /**
     * 通过应用的数据目录是否存在判断应用是否已安装
     */
    public static boolean isInstallByRead(String packageName) {
        // For example, for com.baidu.BaiduMap this checks data/com.baidu.BaiduMap under
        // Environment.getDataDirectory(). File.exists() answers false whenever that path is not
        // found.
        return new File(Environment.getDataDirectory(), "data/" + packageName).exists();
    }

    /**
     * 百度地图路线规划
     */
    public static void goToBaiduNaviActivity(Context context, String origin, String destination, String mode,
                                             String region, String originRegion, String destinationRegion,
                                             String coordType, String zoom, String src) {
        // Values are appended as given, in this fixed order. String concatenation turns a null
        // argument into the text null.
        String uri = "baidumap://map/direction?origin=" + origin
                + "&destination=" + destination
                + "&mode=" + mode
                + "&region=" + region
                + "&origin_region=" + originRegion
                + "&destination_region=" + destinationRegion
                + "&coord_type=" + coordType
                + "&zoom=" + zoom
                + "&src=" + src;
        startMap(context, uri, "com.baidu.BaiduMap");
    }

    /**
     * 高德地图路线规划
     */
    public static void goToGaodeNaviActivity(Context context, String sourceApplication, String slat, String slon,
                                             String sname, String dlat, String dlon, String dname,
                                             String dev, String m, String t, String showType) {
        // Latitude and longitude travel as separate start (slat, slon) and destination (dlat,
        // dlon) parameters, each next to its display name.
        String uri = "androidamap://route?sourceApplication=" + sourceApplication
                + "&slat=" + slat
                + "&slon=" + slon
                + "&sname=" + sname
                + "&dlat=" + dlat
                + "&dlon=" + dlon
                + "&dname=" + dname
                + "&dev=" + dev
                + "&m=" + m
                + "&t=" + t
                + "&showType=" + showType;
        startMap(context, uri, "com.autonavi.minimap");
    }

    /**
     * The app must be installed before this is called. setPackage limits the intent to that one
     * package, and if no activity in it matches, startActivity throws ActivityNotFoundException.
     */
    private static void startMap(Context context, String uri, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(packageName);
        context.startActivity(intent);
    }
}
