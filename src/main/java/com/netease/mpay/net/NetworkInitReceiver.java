/*
 * Abstract BroadcastReceiver type; NetworkAdapterFactory calls its static init while creating the
 * adapter.
 */
package com.netease.mpay.net;

import android.content.BroadcastReceiver;
import android.content.Context;

public abstract class NetworkInitReceiver extends BroadcastReceiver {

    // No-op.
    public static void init(Context context) {

    }
}
