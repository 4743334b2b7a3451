/*
 * Started service whose only work is showing a floating view through FloatViewUtils when the
 * service is created.
 */
package com.dalvera.jsfy.mobilehospital.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dalvera.jsfy.mobilehospital.utils.FloatViewUtils;

public class FloatService extends Service {
    public FloatService() {
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service has to be started with
        // startService.
        return null;
    }

    @Override
    public void onCreate() {
        //创建悬浮窗口
        FloatViewUtils.getInstance(this).addFloatView();
        super.onCreate();
    }
}
