/*
 * Wraps one Runnable on a Handler supplied by the caller, so the timeout runs on that handler's
 * thread. state records whether fire is pending; start sets it, while end and fire clear it.
 * setTimeout has to come before start, because start does nothing while the timeout is 0.
 */
package com.netease.ntunisdk.kas;

import android.os.Handler;
import android.util.Log;

/**
 * A one-shot countdown on a Handler: start() runs the timeout callback after timeoutMs unless
 * end() comes first. A timeout of 0 means off.
 */
class IdleTimer {
    private static final String TAG = "IdleTimer";

    enum State {
        IDLE, RUNNING
    }

    private final Handler handler;
    private Runnable onTimeout;
    private State state = State.IDLE;
    long timeoutMs = 0L;

    private final Runnable fire = new Runnable() {
        @Override
        public void run() {
            // Cleared before the callback runs, so a callback that calls start again leaves the
            // state RUNNING.
            state = State.IDLE;
            Log.i(TAG, "timeout after " + timeoutMs + "ms");
            if (onTimeout != null) {
                onTimeout.run();
            }
        }
    };

    IdleTimer(Handler handler) {
        this.handler = handler;
    }

    void setTimeout(int seconds) {
        // A negative value is clamped to 0, which means off; 30 seconds gives 30000L, and the
        // multiplication by 1000L is done in long arithmetic.
        timeoutMs = Math.max(0, seconds) * 1000L;
    }

    void setOnTimeoutCallback(Runnable callback) {
        onTimeout = callback;
    }

    /** (Re)starts the countdown from now. */
    void start() {
        if (timeoutMs == 0L) {
            return;
        }
        // Removes any pending fire first, so a restart leaves exactly one timeout pending, counted
        // from now.
        handler.removeCallbacks(fire);
        state = State.RUNNING;
        handler.postDelayed(fire, timeoutMs);
    }

    /** Stops the countdown without running the callback. */
    void end() {
        handler.removeCallbacks(fire);
        state = State.IDLE;
    }

    State getState() {
        return state;
    }
}
