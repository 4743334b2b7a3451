/*
 * Bridge that lets page scripts open external navigation apps or URLs, using the Context passed to
 * the constructor.
 */
package com.dalvera.jsfy.mobilehospital.js;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.dalvera.jsfy.mobilehospital.utils.AmapUtil;

public class MapCall {

    private Context mContext;

    private AmapUtil mapUtil = new AmapUtil();

    public MapCall() {
    }

    public MapCall(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public int call() {

        // Checks the first package name, then the second, each through AmapUtil. The route
        // arguments are fixed, so scripts cannot choose the destination.
        if (AmapUtil.isInstallByRead("com.baidu.BaiduMap")) {
            AmapUtil.goToBaiduNaviActivity(mContext, "我的位置","32.065488,118.74775", "transit",
                    "南京", "南京","南京","", "", "companyName|appName");
        } else {
            if (AmapUtil.isInstallByRead("com.autonavi.minimap")) {
                AmapUtil.goToGaodeNaviActivity(mContext, "autonavi", "", "",
                        "我的位置","32.065488", "118.74775",
                        "示例医院", "0", "0", "1", "1");
            } else {
                // 0 tells the script that neither package was found. The 1 below means a
                // navigation helper was called.
                return 0;
            }
        }
        return 1;
    }

    @JavascriptInterface
    public void loadUrl(String urlPath){
        // Hands the URL to whichever installed app handles ACTION_VIEW for it, for example a
        // browser for an https link.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(urlPath);
        intent.setData(content_url);
        mContext.startActivity(intent);
    }
}
