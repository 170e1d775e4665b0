/*
 * Wraps the platform Log under the fixed tag "mpay". Message methods log the text. Throwable
 * methods log the throwable's text and also pass the throwable itself, so its stack trace is
 * printed.
 */
package com.netease.mpay;

import android.app.Activity;
import android.util.Log;

/**
 * The module's log. Every entry goes to the platform log under the tag "mpay"; the many names are
 * those the callers use (debug level: log, d, debug; error level: the others).
 */
public abstract class Logger2 {
    private static final String TAG = "mpay";

    public static void log(String msg) {
        // String.valueOf turns a null message into "null", so Log never gets a null string.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(Throwable t) {
        // String.valueOf(t) supplies the class name and message as the line's text; the third
        // argument adds the stack trace.
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void error(String msg, Activity activity) {
        // Appends the activity's simple class name in parentheses when there is an activity:
        // message "x" with an MpayActivity logs "x (MpayActivity)".
        Log.e(TAG, msg + (activity != null ? " (" + activity.getClass().getSimpleName() + ")" : ""));
    }

    public static void exception(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void logError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logError(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void logThrowable(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
