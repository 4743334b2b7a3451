/*
 * Object meant to be registered with a WebView so page scripts can write to the Android log. Each
 * method logs its message under the tag "Console" at the matching level.
 */
package com.dalvera.jsfy.mobilehospital.js;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * H5页面的console，用于输出日志
 */
public class Console {

    private final String TAG = Console.class.getSimpleName();

    @JavascriptInterface
    public void log(String message) {
        // log has no level of its own, so its messages go out at info level.
        info(message);
    }

    @JavascriptInterface
    public void verbose(String message) {
        Log.v(TAG, message);
    }

    @JavascriptInterface
    public void debug(String message) {
        Log.d(TAG, message);
    }

    @JavascriptInterface
    public void info(String message) {
        Log.i(TAG, message);
    }

    @JavascriptInterface
    public void warn(String message) {
        Log.w(TAG, message);
    }

    @JavascriptInterface
    public void error(String message) {
        Log.e(TAG, message);
    }

}
