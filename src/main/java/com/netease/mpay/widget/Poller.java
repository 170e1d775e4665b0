/*
 * Repeats a task on the main looper. start() runs poll, which builds a fresh task through
 * createTask and executes it. Each success goes to onResult, and unless that ends polling, the
 * next round is posted interval ms later. Errors go to onTaskError, which by default retries
 * network errors and otherwise stops. Since running is checked at every step, no late outcome
 * schedules another round after dismiss().
 */
package com.netease.mpay.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.netease.mpay.task.core.BaseTask;
import com.netease.mpay.task.core.TaskCallback;

/**
 * Runs a task again and again, interval ms after each outcome, until onResult says done, an error
 * ends it or dismiss() is called. A network error keeps polling; any other error ends it with its
 * message shown.
 */
public abstract class Poller {
    protected final Activity activity;
    private final int interval;
    /**
     * Bound to the main looper, so every round after the first runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // A new task is asked for every round; none is reused.
            createTask(new TaskCallback() {
                @Override
                public void onSuccess(Object result) {
                    // A task still in flight when dismiss() was called lands here, and this check
                    // drops its result.
                    if (!running) {
                        return;
                    }
                    if (onResult(result)) {
                        dismiss();
                    } else {
                        // The delay counts from the outcome, not from the round's start, e.g. with
                        // interval 2000 and a 500 ms request, rounds begin about 2.5 s apart.
                        handler.postDelayed(poll, interval);
                    }
                }

                @Override
                public void onTaskError(ErrorCode error, String message) {
                    // The same guard for errors, so an override of onTaskError is never called
                    // after dismiss().
                    if (running) {
                        Poller.this.onTaskError(error, message);
                    }
                }
            }).execute();
        }
    };

    public Poller(Activity activity, int interval) {
        this.activity = activity;
        this.interval = interval;
    }

    public abstract BaseTask createTask(TaskCallback callback);

    /** True when polling is done. */
    public abstract boolean onResult(Object result);

    public void onTaskError(TaskCallback.ErrorCode error, String message) {
        if (error == TaskCallback.ErrorCode.ERR_NETWORK) {
            // Network errors retry on the same schedule as an unfinished result, so losing the
            // connection only pauses polling.
            handler.postDelayed(poll, interval);
            return;
        }
        // Stops first, so onDismiss runs before the toast is shown.
        dismiss();
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /** Called once when polling stops. */
    public void onDismiss() {
    }

    public void start() {
        if (!running) {
            running = true;
            // The first round runs at once on the calling thread; only later rounds wait interval
            // ms.
            poll.run();
        }
    }

    public void dismiss() {
        if (running) {
            running = false;
            // Drops a round already posted, so none runs after dismiss.
            handler.removeCallbacks(poll);
            onDismiss();
        }
    }
}
