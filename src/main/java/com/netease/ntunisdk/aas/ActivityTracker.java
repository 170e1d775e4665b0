/*
 * Lifecycle listener for the whole application that keeps two counters. The count of created
 * activities falling to zero is treated as the game quitting and reported to AntiAddiction. The
 * count of started activities rising above zero marks the app as foreground and notifies each
 * registered ForegroundListener. Pause and resume events are forwarded to the AntiAddiction
 * singleton. Stop events post a BackgroundNotifyTask with a delay.
 */
package com.netease.ntunisdk.aas;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.netease.ntunisdk.aas.wigdet.AasLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Set by register and cleared when the last created activity is destroyed.
     */
    public static boolean isRegistered = false;
    public int createdCount = 0;
    /**
     * Every element must be a ForegroundListener, because onActivityStarted casts each one.
     */
    public final List listeners = Collections.synchronizedList(new ArrayList());
    public int startedCount;

    public static void register(Application application) {
        isRegistered = true;
        application.registerActivityLifecycleCallbacks(ActivityTrackerHolder.activityTracker);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        this.createdCount++;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityDestroyed(Activity activity) {
        // Quit fires when this count reaches zero. An activity created before register is never
        // counted, so its destroy pushes the count below zero, and the later drop to zero is then
        // missed.
        int i = this.createdCount - 1;
        this.createdCount = i;
        if (i == 0) {
            AasLog.logger.i(AasLog.formatLog("AAS-Core", "game quit"));
            AntiAddiction.getInstance().onGameQuit();
            isRegistered = false;
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "onActivityPaused activity=" + activity));
        AntiAddiction.getInstance().onActivityPaused(activity);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityResumed(Activity activity) {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "onActivityResumed activity=" + activity));
        AntiAddiction.getInstance().onActivityResume(activity);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(Activity activity) {
        int i = this.startedCount + 1;
        this.startedCount = i;
        // Listeners fire only on the change into foreground; further starts while isForeground is
        // true notify nobody.
        if (!this.isForeground && i > 0) {
            this.isForeground = true;
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((ForegroundListener) it.next()).onForeground(activity);
            }
        }
    }

    public boolean isForeground;
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(Activity activity) {
        this.startedCount--;
        // The count drops at once, but the task waits 500 ms on the main-thread handler. A start
        // that arrives within that window has therefore already raised the count again when the
        // task runs.
        this.handler.postDelayed(new BackgroundNotifyTask(this, activity), 500L);
    }
}
