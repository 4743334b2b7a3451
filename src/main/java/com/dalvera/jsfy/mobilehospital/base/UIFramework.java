/*
 * Setup hooks that BaseActivity.onCreate calls, in declaration order, for each subclass.
 */
package com.dalvera.jsfy.mobilehospital.base;

public interface UIFramework {

    /**
     * 初始化控件
     */
    void findViewById();

    /**
     * 加载数据
     */
    void loadData();

    /**
     * 初始化监听器
     */
    void setEventListener();
}
