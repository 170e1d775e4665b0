/*
 * Stand-in for the maker's logging library (not part of this project): a tagged logger over
 * android.util.Log. Extra arguments of a call are appended to its message; init needs no setup
 * here and only says which app logs.
 */
package com.netease.ntunisdk.core.logs;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public static void init(Context context) {
        Log.i("Logger", "init " + (context == null ? "" : context.getPackageName()));
    }

    public void d(String msg, Object... args) {
        Log.d(tag, text(msg, args));
    }

    public void i(String msg, Object... args) {
        Log.i(tag, text(msg, args));
    }

    public void w(String msg, Object... args) {
        Log.w(tag, text(msg, args));
    }

    public void e(String msg, Object... args) {
        Log.e(tag, text(msg, args));
    }

    public void logStackTrace(Throwable t) {
        Log.w(tag, Log.getStackTraceString(t));
    }

    private static String text(String msg, Object... args) {
        return args == null || args.length == 0 ? String.valueOf(msg) : msg + " " + Arrays.deepToString(args);
    }
}
