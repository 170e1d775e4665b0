/*
 * Captures an auth call's arguments so the call can be queued as a Runnable, for example through
 * MPayBridge.execute, and replays them on AuthStateManager.performAuth when it runs.
 */
package com.netease.mpay;

import android.app.Activity;

/**
 * An auth request waiting for its turn on the main thread.
 */
public class PendingAuthRequest implements Runnable {
    private final AuthStateManager manager;
    private final Activity activity;
    private final String extra;
    private final AuthStateManager.AuthCallback callback;
    private final boolean showLoading;

    public PendingAuthRequest(AuthStateManager manager, Activity activity, String extra,
                              AuthStateManager.AuthCallback callback, boolean showLoading) {
        this.manager = manager;
        this.activity = activity;
        this.extra = extra;
        this.callback = callback;
        this.showLoading = showLoading;
    }

    @Override
    public void run() {
        // The argument order differs from the constructor: showLoading comes before callback here.
        manager.performAuth(activity, extra, showLoading, callback);
    }
}
