/*
 * Application entry point that creates the BasePreference singleton when the process starts,
 * before any activity calls getInstance.
 */
package com.dalvera.jsfy.mobilehospital.base;

import android.app.Application;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        BasePreference.initilize(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
