/*
 * Moves work onto the Android main thread. runOnUiThread runs a task at once when the caller is
 * already on the main looper, and otherwise posts it to a Handler bound to that looper.
 * getExecutor offers the same routing as an Executor. runSafely adds a catch-all that logs any
 * Throwable thrown by the task or by its dispatch.
 */
package com.netease.ntunisdk.unifix.thread;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.netease.ntunisdk.ThrowableLogger;

import java.util.concurrent.Executor;

public class UiThread {

    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static volatile Executor executor;

    public static final String TAG = "UiThreadExecutor";

    public static Executor getExecutor() {
        if (executor == null) {
            synchronized (UiThread.class) {
                if (executor == null) {
                    // Created once with double-checked locking; the field is volatile so the
                    // lambda is seen fully published.
                    executor = (Runnable r) -> runOnUiThread(r);
                }
            }
        }
        return executor;
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the task finishes before this call returns, while from other threads
        // it runs later in the looper's queue order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public static void runSafely(Activity activity, final Runnable runnable) {
        // A null runnable is ignored without logging.
        if (runnable == null) {
            return;
        }

        final Runnable r = () -> {
            try {
                runnable.run();
            } catch (Throwable e) {
                ThrowableLogger.logThrowable(e, new StringBuilder("runSafely e: "), TAG);
            }
        };

        try {
            // With no Activity, this class's own main-thread routing is used.
            // Activity.runOnUiThread likewise runs the task at once on the UI thread and otherwise
            // posts it.
            if (activity == null) {
                runOnUiThread(r);
            } else {
                activity.runOnUiThread(r);
            }
        } catch (Throwable e) {
            ThrowableLogger.logThrowable(e, new StringBuilder("runSafely dispatch e: "), TAG);
        }
    }
}
