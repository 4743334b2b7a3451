/*
 * Activity base that calls the UIFramework hooks once from onCreate, in a fixed order: find views,
 * then load data, then set listeners.
 */
package com.dalvera.jsfy.mobilehospital.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class BaseActivity extends Activity implements UIFramework{

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        findViewById();
        loadData();
        setEventListener();
    }

    public Context getContext(){
        return this;
    }

}
