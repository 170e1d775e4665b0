/*
 * Tracks whether the app is in the background by counting activity starts minus stops through
 * application lifecycle callbacks. The result is exposed in isBackground. Message -231 goes to the
 * client worker on each start that leaves the app in the foreground, and -232 on each stop that
 * leaves it in the background.
 */
package com.dev.downloader.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dev.downloader.thread.Worker;

public class LifeCycleUtil {
    public static boolean isBackground;

    private static long registerTime = 0;

    /**
     * Contexts that are neither an Application nor an Activity are ignored. Each accepted call
     * adds another callback object and resets registerTime.
     */
    public static void registerLifeCycle(Context context) {
        if (context instanceof Application) {
            registerLifeCycle((Application) context);
        } else if (context instanceof Activity){
            registerLifeCycle(((Activity) context).getApplication());
        }
    }

    private static void registerLifeCycle(Application context) {
        registerTime = System.currentTimeMillis();
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            // Starts at 1, so a stop that arrives before any start takes the count to 0 and marks
            // the app as background.
            private short layerCnt = 1;
            private boolean resetDone = false;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // the first start within the first second after registering resets the counter
                if (!resetDone && System.currentTimeMillis() - registerTime < 1000) {
                    // Example: registered at time t, a first start at t+300 ms sets the count to 0
                    // and then to 1. The same start at t+1500 ms would take it from 1 to 2.
                    layerCnt = 0;
                    resetDone = true;
                }
                layerCnt++;

                // Zero or less counts as background, so extra stops that drive the count negative
                // still read as background.
                isBackground = (layerCnt <= 0);
                LogUtil.i("LifeCycleUtil", "onActivityStarted, to:" + layerCnt + ", background:" + isBackground);

                if (!isBackground) {
                    Worker.getClientInstance().sendEmptyMessage(-231);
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
                // Each stop lowers the count, but only a stop that leaves it at zero or below
                // posts -232.
                layerCnt--;

                isBackground = (layerCnt <= 0);
                LogUtil.i("LifeCycleUtil", "onActivityStopped, to:" + layerCnt + ", background:" + isBackground);

                if (isBackground) {
                    Worker.getClientInstance().sendEmptyMessage(-232);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };

        context.registerActivityLifecycleCallbacks(callbacks);
    }
}
