/*
 * Integer result codes for system and network outcomes, with the success and failure values kept
 * in separate groups.
 */
package com.dalvera.jsfy.mobilehospital.base;

public class ResultCode {

    //系统错误码
    public static final int SYSTEM_ERROR = -1;
    public static final int SYSTEM_SUCCESS = 0;

    //网络请求错误码
    public static final int NETWORK_ERROR = 65;
    public static final int NETWORK_SUCCESS = 64;
    public static final int NETWORK_CONNECT_FAILED = 66;
}
