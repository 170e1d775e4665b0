/*
 * Wraps android.util.Log so every message goes under the NgPlugin tag, or under NgPlugin_ plus a
 * given tag.
 */
package com.netease.ntunisdk.ngplugin.common;

import android.util.Log;

/**
 * The skin library's log: detail lines are verbose, the rest debug or error, under tag NgPlugin
 * unless a tag is given.
 */
public final class PluginLogger {
    public static final String TAG = "NgPlugin";

    public static void detail(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        // With tag "Skin" the full tag becomes NgPlugin_Skin; the e variant joins tags the same
        // way.
        Log.d(TAG + "_" + tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(TAG + "_" + tag, String.valueOf(msg));
    }

    public static void logStackTrace(Throwable t) {
        // Stack traces are logged at warn level under the base tag only.
        Log.w(TAG, Log.getStackTraceString(t));
    }
}
