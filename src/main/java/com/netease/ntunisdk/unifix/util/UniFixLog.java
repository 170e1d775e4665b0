/*
 * Thin wrapper over android.util.Log that prefixes each tag with "UniFix/". The static enabled
 * flag gates debug, debugOnly, info, verbose and debugLong, while error, errorMessage,
 * errorThrowable and warn always print. setEnabled sets the flag, turning logging on either when
 * asked or when a debug marker file exists on external storage.
 */
package com.netease.ntunisdk.unifix.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * 日志输出帮助类
 */
public class UniFixLog {

    public static final String TAG = "Unifix LogUtil";

    public static boolean enabled = false;  // 默认不打印日志

    public static final String LOG_PREFIX = "UniFix/";

    public static void debug(String module, String detail) {
        if (enabled) {
            Log.d(LOG_PREFIX + module, detail);
        }
    }

    public static void debugOnly(String module, String detail) {
        if (enabled) {
            Log.d(LOG_PREFIX + module, detail);
        }
    }

    public static void error(String module, String detail) {
        Log.e(LOG_PREFIX + module, detail);
    }

    public static void errorMessage(String module, String message) {
        Log.e(LOG_PREFIX + module, message);
    }

    public static void errorThrowable(String module, Throwable throwable) {
        Log.e(LOG_PREFIX + module, String.valueOf(throwable));
    }

    public static void info(String module, String detail) {
        if (enabled) {
            Log.i(LOG_PREFIX + module, detail);
        }
    }

    public static boolean isDebugLogFilePresent() {
        try {
            // Looks for two marker files under the external storage root, only while storage is
            // mounted; either one existing returns true, and any exception gives false.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String ntDebugLogFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".data" + File.separator + "ntUnifix" + File.separator + "base" + File.separator + "unifix_debug_log";
                File ntDebugLogFile = new File(ntDebugLogFilePath);
                if (ntDebugLogFile.exists()) {
                    return true;
                }
                String ntUniSDKDebugLogFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".data" + File.separator + "ntUniSDK" + File.separator + "base" + File.separator + "debug_log";
                File ntUniSDKDebugLogFilePathFile = new File(ntUniSDKDebugLogFilePath);
                if (ntUniSDKDebugLogFilePathFile.exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
            //do noting
        }
        return false;
    }

    public static void debugLong(String module, String detail) {
        if (detail == null) {
            return;
        }
        // Text longer than 3600 characters is split into chunks; example: 8000 characters print as
        // 0–3600, 3600–7200 and 7200–8000. Chunks go through debug, so nothing prints while
        // disabled.
        int MAX_LOG_SIZE = 3600;
        final int length = detail.length();
        if (length<=MAX_LOG_SIZE){
            debug(module, detail);
            return;
        }
        for (int i = 0; i < length; i += MAX_LOG_SIZE) {
            int newEnd = i + MAX_LOG_SIZE;
            if (newEnd > length) {
                newEnd = length;
            }
            debug(module, detail.substring(i, newEnd));
        }
    }

    public static void setEnabled(boolean logEnabled) {
        // Passing false does not force logging off, since the marker file can still turn it on;
        // the resulting state is always written under TAG.
        enabled = logEnabled;
        if (!enabled) {
            enabled = isDebugLogFilePresent();
        }
        Log.d(TAG, "LogUtil log:" + enabled);
    }

    public static void verbose(String module, String detail) {
        if (enabled) {
            Log.v(LOG_PREFIX + module, detail);
        }
    }

    public static void warn(String module, String detail) {
        Log.w(LOG_PREFIX + module, detail);
    }
}
