/*
 * Lazily created singleton that owns one NetworkCallbackImpl, registers it with the system
 * ConnectivityManager for a NetworkRequest built with default settings, and removes it on request.
 * unregisterNetworkCallback does nothing until registerNetworkCallback has created a callback.
 * Both methods print and swallow exceptions.
 */
package com.netease.ntunisdk.unifix.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;

import com.netease.ntunisdk.unifix.util.UniFixLog;

public class NetworkCallbackHelper {

    public static final String TAG = "NetworkCallbackHelper";
    public NetworkCallbackImpl networkCallback = null;
    public static NetworkCallbackHelper instance;

    public static NetworkCallbackHelper getInstance() {
        UniFixLog.info(TAG, "getInstance");
        if (instance == null) {
            instance = new NetworkCallbackHelper();
        }
        return instance;
    }

    @SuppressLint("MissingPermission")
    public void registerNetworkCallback(Context context) {
        try {
            UniFixLog.info(TAG, "registerNetworkCallback");
            // Each call builds a fresh callback and replaces the field, so unregister removes only
            // the most recent one.
            networkCallback = new NetworkCallbackImpl(context);
            NetworkRequest request = new NetworkRequest.Builder().build();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without a ConnectivityManager the callback is still stored but never registered.
            if (cm != null) {
                cm.registerNetworkCallback(request, networkCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregisterNetworkCallback(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && networkCallback != null) {
                UniFixLog.info(TAG, "unregisterNetworkCallback");
                cm.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
