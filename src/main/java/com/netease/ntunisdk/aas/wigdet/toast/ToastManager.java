/*
 * Creates the one ToastQueueHandler of the process on the first construction. The class lock stops
 * two constructions that run at once from making two queues.
 */
package com.netease.ntunisdk.aas.wigdet.toast;

import android.content.Context;

/**
 * Owns the one toast queue of the process; creating a ToastManager makes sure it exists.
 */
public final class ToastManager {
    public static ToastQueueHandler queueHandler;

    public ToastManager(Context context) {
        synchronized (ToastManager.class) {
            if (queueHandler == null) {
                queueHandler = new ToastQueueHandler();
            }
        }
    }
}
