/*
 * Answers whether the active network is connected, either of any type or only Wi-Fi, through
 * ConnectivityManager and the context that ContextRef holds.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dev.downloader.model.BaseModel;

/**
 * The device's network state. Without a context (DownloadManager.init not called) the network
 * counts as available.
 */
public class ConnectivityUtil {
    public static boolean isNetworkAvailable(BaseModel base) {
        return isConnected(-1);
    }

    public static boolean isWifiAvailable(BaseModel base) {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    @SuppressWarnings("deprecation")
    private static boolean isConnected(int type) {
        Context context = ContextRef.getInstance(null).get();
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A negative type accepts any network type; a missing service or no active network counts
        // as not connected.
        return info != null && info.isConnected() && (type < 0 || type == info.getType());
    }
}
