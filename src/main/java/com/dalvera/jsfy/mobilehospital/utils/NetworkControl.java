/*
 * Classifies the active network for callers, returning null when nothing is connected. Otherwise
 * it returns a NetType that holds a type code plus the system default proxy host and port. The
 * proxy check wins over the transport, so a Wi-Fi link with a default proxy is reported as 3.
 */
package com.dalvera.jsfy.mobilehospital.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 当前网络的类型及代理
 */
public class NetworkControl {

    /**
     * 当前活动网络，无网络时返回null
     */
    @SuppressWarnings("deprecation")
    public static NetType getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return null;
        }
        NetType netType = new NetType();
        netType.proxy = android.net.Proxy.getDefaultHost();
        // With no default proxy, getDefaultHost is null and getDefaultPort is -1, so port only
        // means something when type is 3.
        netType.port = android.net.Proxy.getDefaultPort();
        // 1: wifi, 2: 移动网络, 3: 经HTTP代理
        if (netType.proxy != null) {
            netType.type = 3;
        } else {
            // Any connected transport other than Wi-Fi, not only mobile data, counts as 2.
            netType.type = info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
        }
        return netType;
    }

    /**
     * Only getNetworkType fills these fields, and the class offers no setters.
     */
    public static class NetType {
        private int type;
        private String proxy;
        private int port;

        public int getType() {
            return type;
        }

        public String getProxy() {
            return proxy;
        }

        public int getPort() {
            return port;
        }
    }
}
