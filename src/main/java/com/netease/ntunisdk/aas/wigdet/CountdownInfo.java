/*
 * A mutable holder: activity is fixed at construction, and leftTime and listener are filled in
 * after construction.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.app.Activity;

import com.netease.ntunisdk.aas.ManagerHolder;

/**
 * The countdown toast's data: the activity it shows on, the seconds left and the task that queued
 * it.
 */
public final class CountdownInfo {
    public final Activity activity;
    public long leftTime;
    public ManagerHolder listener;

    public CountdownInfo(Activity activity) {
        this.activity = activity;
    }
}
