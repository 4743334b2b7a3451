/*
 * Shows FloatView as an overlay window through the system WindowManager. A lazily built singleton
 * holds them, so one manager and one view instance are reused for the process.
 */
package com.dalvera.jsfy.mobilehospital.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

public class FloatViewUtils {
    private Context mContext;
    private static FloatViewUtils instance;
    private WindowManager manager;
    private FloatView floatView;
    private FloatViewUtils(Context context){
        mContext=context;
        manager=(WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        floatView=new FloatView(mContext);
    }

    /**
     * Uses double-checked locking. The Context from the first call is the one kept, and contexts
     * passed on later calls are ignored.
     */
    public static FloatViewUtils getInstance(Context context){
        if (null==instance){
            synchronized (FloatViewUtils.class){
                if (null==instance){
                    instance=new FloatViewUtils(context);
                }
            }
        }
        return instance;
    }

    public void addFloatView(){
        WindowManager.LayoutParams params=new WindowManager.LayoutParams();
        params.width=FloatView.WIDTH;
        params.height=FloatView.HEIGHT;
        params.gravity= Gravity.LEFT|Gravity.CENTER;
        // TYPE_PHONE is a system overlay type that needs the overlay permission. Both flags keep
        // the window from taking focus or touches, so input goes to the windows beneath it.
        params.type=WindowManager.LayoutParams.TYPE_PHONE;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.format= PixelFormat.RGBA_8888;
        manager.addView(floatView,params);
    }
}
