/*
 * Counts the app's started and created activities through one set of activity lifecycle callbacks,
 * and turns the edges of those counts into three events. The first start calls onEnterFront, the
 * last stop calls onEnterBackground and the last destroy calls onExit. registerLifecycleCallback
 * should run once, on the Application. Both counts live in this instance and only the callbacks
 * change them.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when the app comes to the front (its first started activity), goes to the back (no
 * started activity left) and exits (no activity left at all).
 */
public abstract class ApplicationLifeListener {
    /**
     * Activities between onStart and onStop; zero means no activity of the app is visible.
     */
    private int started;
    /**
     * Activities between onCreate and onDestroy; reaching zero is what onExit reports.
     */
    private int created;

    public abstract void onEnterFront();

    public abstract void onEnterBackground();

    public abstract void onExit();

    public void registerLifecycleCallback(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                created++;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment compares the old value, so only the step from 0 to 1 fires.
                // Moving to a second activity goes from 1 to 2 and stays silent, because the new
                // activity starts before the old one stops.
                if (0 == started++) {
                    onEnterFront();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The guard keeps the count from going negative when a stop arrives for an
                // activity that started before registration; only the step from 1 to 0 reports the
                // background.
                if (started > 0 && 0 == --started) {
                    onEnterBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The same guard as for stops; only the destroy that empties the count reports the
                // exit.
                if (created > 0 && 0 == --created) {
                    onExit();
                }
            }
        });
    }
}
