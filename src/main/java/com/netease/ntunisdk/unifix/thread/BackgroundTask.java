/*
 * Runs a piece of work once on the thread that calls run(). It then hands the result or exception
 * to onSuccess or onError on the main thread through UiThread's executor. The atomic state moves
 * from idle to running, and then to exactly one of completed, failed or cancelled. This way run()
 * does its work at most once and at most one outcome callback fires. If cancel() changes the state
 * first, neither callback fires.
 */
package com.netease.ntunisdk.unifix.thread;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundTask<T> implements Runnable {

    public final int STATE_IDLE = 0;
    public final int STATE_RUNNING = 1;
    public final int STATE_FAILED = 2;
    public final int STATE_COMPLETED = 3;
    public final int STATE_CANCELLED = 4;

    public Thread worker;

    /**
     * Also serves as the lock object inside cancel().
     */
    public final AtomicInteger state = new AtomicInteger(STATE_IDLE);

    /**
     * Calls onSuccess directly on the caller's thread, without checking state or switching
     * threads.
     */
    public static void deliverResult(BackgroundTask task, Object result) {
        task.onSuccess(result);
    }

    public static void deliverError(BackgroundTask task, Exception e) {
        task.onError(e);
    }

    public static void requireNonNull(BackgroundTask task) {
        // getClass() throws NullPointerException for a null task and has no other effect.
        task.getClass();
    }

    public void cancel() {
        synchronized (state) {
            // Every value above RUNNING is a final state (failed, completed or cancelled), so
            // cancelling a task that has finished does nothing. An idle or running task becomes
            // cancelled.
            if (state.get() > STATE_RUNNING) {
                return;
            }
            state.set(STATE_CANCELLED);
        }

        // worker is null if run() has not started yet. The interrupt only affects doInBackground
        // if its code responds to interruption.
        if (worker != null) {
            worker.interrupt();
        }
        UiThread.getExecutor().execute(() -> requireNonNull(this));
    }

    public void onStart() {
        // nothing to do. Override by subclass.
    }

    public void onFinish() {
        // nothing to do. Override by subclass.
    }

    /**
     * The default only prints the stack trace; subclasses override it to handle the failure.
     */
    public void onError(Exception e) {
        e.printStackTrace();
    }

    public void onSuccess(T result) {
        // nothing to do. Override by subclass.
    }

    public abstract T doInBackground();

    @Override
    public void run() {
        // Only the first call that finds the task idle does the work, so a second run() call or a
        // task already cancelled returns immediately.
        if (state.compareAndSet(STATE_IDLE, STATE_RUNNING)) {
            // Recorded so that cancel() can interrupt the thread.
            worker = Thread.currentThread();
            try {
                T result = doInBackground();
                // If cancel() set CANCELLED while doInBackground was running, this compareAndSet
                // fails and the result is dropped without a callback.
                if (state.compareAndSet(STATE_RUNNING, STATE_COMPLETED)) {
                    UiThread.getExecutor().execute(() -> onSuccess(result));
                }
            } catch (Exception e) {
                // Only Exception is caught. An Error thrown by doInBackground passes to the
                // executing thread and triggers no callback.
                if (state.compareAndSet(STATE_RUNNING, STATE_FAILED)) {
                    UiThread.getExecutor().execute(() -> onError(e));
                }
            }
        }
    }
}
