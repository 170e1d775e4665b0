/*
 * Wraps android.util.Log, prefixing every tag with "NG_VE#" and dropping all output unless
 * setDebug(true) has been called, since isDebug starts false. The format overloads build the
 * message through createMsg only when debugging is on. The plain-message overloads return early on
 * a null or empty message.
 */
package com.netease.unisdk.ngvideoeditor.utils;

import android.text.TextUtils;
import android.util.Log;

public class L {

    private static final String LOG_TAG = "NG_VE#";
    private static boolean isDebug = false;

    public static void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * d("Edit", "%d clips", 3) logs "3 clips" under tag "NG_VE#Edit".
     */
    public static void d(String tag, String format, Object... args) {
        if (isDebug) {
            Log.d(LOG_TAG + tag, createMsg(format, args));
        }
    }

    public static void w(String tag, String format, Object... args) {
        if (isDebug) {
            Log.w(LOG_TAG + tag, createMsg(format, args));
        }
    }

    public static void e(String tag, String format, Object... args) {
        if (isDebug) {
            Log.e(LOG_TAG + tag, createMsg(format, args));
        }
    }

    public static void d(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (isDebug) {
            Log.d(LOG_TAG + tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (isDebug) {
            Log.w(LOG_TAG + tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (isDebug) {
            Log.e(LOG_TAG + tag, msg);
        }
    }

    /**
     * The single-argument forms log under the bare "NG_VE#" tag.
     */
    public static void d(String msg) {

        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (isDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    public static void w(String msg) {

        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (isDebug) {
            Log.w(LOG_TAG, msg);
        }
    }

    public static void e(String msg) {

        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (isDebug) {
            Log.e(LOG_TAG, msg);
        }
    }

    /**
     * With no arguments the format is returned as is, so a message holding "%" is never passed to
     * String.format, which could throw on it.
     */
    private static String createMsg(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }

}
