/*
 * Singleton that keeps the current activity in a weak reference, so the tracker never keeps a
 * finished activity alive. track() sets the activity directly. The first time follow is true, it
 * also registers the tracker for the application's lifecycle callbacks. From then on each resumed
 * activity replaces the current one, and destroying the current one clears it. All access to
 * current is synchronized.
 */
package com.netease.mpay.widget;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Follows the activity on top: the one tracked last, then each one that resumes once tracking has
 * begun (track with follow set registers for the application's activity callbacks).
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final ActivityTracker sInstance = new ActivityTracker();
    /**
     * Starts empty, so getCurrentActivity() gives null before any track() call.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);
    /**
     * Set once registration happened, so later track calls never register the same callbacks
     * twice.
     */
    private boolean tracking;

    public static ActivityTracker getInstance() {
        return sInstance;
    }

    public boolean isTracking() {
        return tracking;
    }

    public synchronized void track(Activity activity, boolean follow) {
        current = new WeakReference<>(activity);
        // Without an Application the activity is still tracked but nothing is registered, and a
        // later call with follow can try again.
        if (follow && !tracking && activity.getApplication() != null) {
            activity.getApplication().registerActivityLifecycleCallbacks(this);
            tracking = true;
        }
    }

    public synchronized Activity getCurrentActivity() {
        return current.get();
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        // Only the tracked activity clears it; destroying some other activity leaves the current
        // one in place.
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
