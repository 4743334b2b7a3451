/*
 * Wraps the private "base" SharedPreferences file in a process-wide singleton that BaseApplication
 * creates. getInstance returns null until initilize has run.
 */
package com.dalvera.jsfy.mobilehospital.base;

import android.content.Context;
import android.content.SharedPreferences;

public class BasePreference{

    private final String name = "base";
    private SharedPreferences sp;
    private SharedPreferences.Editor ed;

    private final String HOME_ADDRESS = "HOME_ADDRESS";

    private static BasePreference instance = null;

    public BasePreference(Context ctx) {

        sp = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
        ed = sp.edit();
    }

    public static BasePreference getInstance() {

        return instance;
    }

    public static void initilize(Context ctx) {

        instance = new BasePreference(ctx);
    }

    public static void terminate() {

    }

    /**
     * Returns the saved address, or AppConstants.HOME_URL (the full start page URL) when nothing
     * has been saved yet.
     */
    public String getHomeAddress(){
        return sp.getString(HOME_ADDRESS, AppConstants.HOME_URL);
    }
    public void setHomeAddress(String address){
        // commit writes to disk before it returns, so the value is stored by the time this method
        // ends.
        ed.putString(HOME_ADDRESS, address).commit();
    }

}
