/*
 * Gates verbose, debug and info output on a static flag, while error and warning calls always
 * reach Android's log. setIsDebug sets the flag. When it is passed false, it re-derives the flag
 * from whether either of two marker files exists on mounted external storage. Debug output can
 * therefore be switched on by placing a file, with no code change.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class LogUtil {
    private final static String TAG = "UnifixApplication Log";
    /**
     * Read by v, d, i and d2 on every call. It is public, so assigning it directly skips the
     * marker-file probe in setIsDebug.
     */
    public static boolean isDebug = false;

    public static void v(String tag, String msg) {
        if (isDebug) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void d2(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void e2(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Returns true when external storage is mounted and either marker path exists under its root.
     * Any exception, such as missing storage permission, yields false.
     */
    private static boolean isDebug(){
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                File logFile = new File(sdCardPath + File.separator + ".data" + File.separator + "ntUnifix" + File.separator + "base" + File.separator + "unifix_debug_log");
                if (logFile.exists()) {
                    return true;
                }
                File logFile2 = new File(sdCardPath + File.separator + ".data" + File.separator + "ntUniSDK" + File.separator + "base" + File.separator + "debug_log");
                if (logFile2.exists()) {
                    return true;
                }
            }
        }catch (Exception e){

        }
        return false;
    }

    public static void setIsDebug(boolean isDebug) {
        LogUtil.isDebug = isDebug;
        // An explicit true always wins. Only false falls through to the probe, so passing false
        // can still leave debug output on.
        if(!LogUtil.isDebug){
            LogUtil.isDebug = isDebug();
        }
        Log.d(TAG, "LogUtil log:" + LogUtil.isDebug);
    }


}
