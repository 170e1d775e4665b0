/*
 * One shared instance that runs requests on an activity's UI thread and keeps a list of registered
 * executors, which is queried for pay support.
 */
package com.netease.mpay.bridge;

import android.app.Activity;

import com.netease.mpay.Logger2;
import com.netease.mpay.plugin.Action;
import com.netease.mpay.plugin.MPayPluginExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the module meets what runs around it: requests (e.g. a PendingAuthRequest) run on the main
 * thread, and outside executors (e.g. the cloud-game pay) register here.
 */
public class MPayBridge {
    private static final MPayBridge sInstance = new MPayBridge();
    private final List<MPayPluginExecutor> executors = new ArrayList<>();

    public static MPayBridge getInstance() {
        return sInstance;
    }

    public void execute(Activity activity, Runnable request) {
        // runOnUiThread runs the request at once when called on the UI thread and otherwise posts
        // it there.
        activity.runOnUiThread(request);
    }

    public synchronized void registerExecutor(MPayPluginExecutor executor) {
        Logger2.d("MPayBridge: registerExecutor " + executor.getAction());
        // Duplicates are not checked, so the same executor can be added twice.
        executors.add(executor);
    }

    /** Whether a registered pay executor can pay here (e.g. inside a cloud game). */
    public synchronized boolean isSupportNcgPay() {
        for (MPayPluginExecutor executor : executors) {
            // Each executor is checked in its own try, so one that throws is logged and the loop
            // moves on to the next.
            try {
                if (executor.getAction() == Action.PAY && executor.isSupport()) {
                    return true;
                }
            } catch (Throwable t) {
                Logger2.logThrowable(t);
            }
        }
        return false;
    }
}
