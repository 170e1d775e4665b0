/*
 * Runnable that marks the shared tracker as background and calls onBackground with the stored
 * activity on each listener, but only if at run time the tracker is still foreground with no
 * started activity.
 */
package com.netease.ntunisdk.aas;

import android.app.Activity;

import java.util.Iterator;

public final class BackgroundNotifyTask implements Runnable {
    public final ActivityTracker tracker;
    public final Activity activity;

    public BackgroundNotifyTask(ActivityTracker tracker, Activity activity) {
        this.tracker = tracker;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // A second queued copy finds the flag already false, so listeners hear of this change only
        // once.
        if (this.tracker.isForeground && this.tracker.startedCount == 0) {
            this.tracker.isForeground = false;
            Activity activity = this.activity;
            Iterator it = this.tracker.listeners.iterator();
            while (it.hasNext()) {
                ((ForegroundListener) it.next()).onBackground(activity);
            }
        }
    }
}
