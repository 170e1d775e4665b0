/*
 * Runs shell commands one at a time on a single background HandlerThread and reports each
 * command's standard output and elapsed milliseconds. executeAsync wraps the command and callback
 * in an AdbExecutorUnit message; WorkerHandler receives it on the worker looper and calls execute,
 * which runs the process. getInstance lazily creates one shared instance, and release stops its
 * thread so the next getInstance builds a new one. Callbacks run on the worker thread, not on the
 * caller's thread.
 */
package com.dev.storagespeed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

/**
 * Runs shell commands on a background thread and reports output and duration.
 */
class AdbExecutor {
    private static final String TAG = "AdbExecutor";
    /**
     * Set to null by release; executeAsync checks it to drop commands sent to a released instance.
     */
    private Handler mWorkerHandler;
    private HandlerThread thread;
    private static AdbExecutor instance;

    // constructor
    private AdbExecutor() {
        thread = new HandlerThread("AdbExecutor");
        thread.start();
        // Binding the handler to the worker's looper makes handleMessage, and so execute, run on
        // that thread.
        mWorkerHandler = new WorkerHandler(this, thread.getLooper());
    }


    // synced, result in callback
    private void execute(final String cmd, final Callback callback) {
        Log.i(TAG, "execute: " + cmd);
        try {
            // A null or empty command never starts a process and reports "empty cmd" with a time
            // of 0.
            if (TextUtils.isEmpty(cmd)) {
                Log.e(TAG, "empty cmd");
                if (null != callback) {
                    callback.onResult("empty cmd", 0);
                }
                return;
            }
            // The clock starts before exec, so the duration includes process startup, reading and
            // waiting for exit.
            long start = System.currentTimeMillis();
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int read;
            char[] buffer = new char[4096];
            StringBuilder output = new StringBuilder();
            // Reads until end of stream; only standard output is collected, not standard error.
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();
            // Waiting after the read lets the end time cover the process exit as well.
            process.waitFor();
            long end = System.currentTimeMillis();
            final String s = output.toString();
            Log.i(TAG, "cmd result:\n" + s);
            if (null != callback) {
                callback.onResult(s, end - start);
            }
        } catch (Throwable e) {
            // Any failure, such as an exec error or interruption, is only printed and the callback
            // is not called.
            e.printStackTrace();
        }
    }

    public static AdbExecutor getInstance() {
        if (null == instance) {
            instance = new AdbExecutor();
        }
        return instance;
    }

    /**
     * quitSafely still handles messages already due, so queued commands run; nulling instance
     * makes getInstance start a fresh thread.
     */
    public static void release() {
        if (null != instance) {
            instance.mWorkerHandler = null;
            instance.thread.quitSafely();
            instance.thread = null;
            instance = null;
        }
    }

    // async, get result by callback
    public void executeAsync(String cmd, Callback callback) {
        Handler handler = mWorkerHandler;
        if (null == handler) {
            Log.e(TAG, "null instance");
            return;
        }

        AdbExecutorUnit adbExecutorUnit = new AdbExecutorUnit(cmd, callback);
        Message.obtain(handler, 0, adbExecutorUnit).sendToTarget();
    }

    public static final class WorkerHandler extends Handler {
        /**
         * Held weakly so the looper's handler does not keep the executor alive; messages are
         * ignored once it is collected.
         */
        private final WeakReference<AdbExecutor> mRef;

        public WorkerHandler(AdbExecutor executor, Looper looper) {
            super(looper);
            mRef = new WeakReference<>(executor);
        }

        @Override
        public void handleMessage(Message msg) {
            AdbExecutor mInstance = mRef.get();
            if (null != msg && null != mInstance) {
                AdbExecutorUnit unit = (AdbExecutorUnit) msg.obj;
                if (null != unit) {
                    mInstance.execute(unit.cmd, unit.callback);
                }
            }
        }
    }

    public static final class AdbExecutorUnit {
        String cmd;
        Callback callback;

        public AdbExecutorUnit(String cmd, Callback callback) {
            this.cmd = cmd;
            this.callback = callback;
        }
    }

}
