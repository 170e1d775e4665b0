/*
 * Gates Android logging behind a debug switch: the d, i, v and w calls log only when
 * isDebugEnabled is true, while every e overload always logs. The switch is computed on first use
 * from a marker file under external storage or, failing that, a static isDebug field read by
 * reflection. It is then cached in sDebugEnabled until resetDebugCache clears it. The overloads
 * without a tag use CanaryControl.
 */
package com.netease.ntunisdk.modules.canary.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;

/**
 * 日志助手工具类，用于控制调试日志的输出。
 * 支持从外置存储 /.data/ntUniSDK/base/debug_log 文件检查是否需要输出调试日志。
 */
public class LogHelper {

    /** 默认日志标签 */
    private static final String TAG = "CanaryControl";
    /**
     * Null means not yet computed. Once set, later changes to the marker file or the reflected
     * field are not seen until resetDebugCache.
     */
    private static Boolean sDebugEnabled = null;

    private static boolean checkDebugFromFile() {
        try {
            // The marker is looked for only while external storage is mounted; otherwise, or on
            // any exception, the result is false.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String debugFilePath = sdcardPath + File.separator + ".data" +
                    File.separator + "ntUniSDK" +
                    File.separator + "base" +
                    File.separator + "debug_log";

                File debugFile = new File(debugFilePath);
                // Only existence matters; the file's content is never read.
                return debugFile.exists();
            }
        } catch (Exception e) {
            // 忽略异常，返回 false
        }
        return false;
    }

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        if (isDebugEnabled()) Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable e) {
        if (isDebugEnabled()) Log.d(tag, message, e);
    }

    public static void e(String message) {
        e(TAG, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    public static void e(String message, Throwable e) {
        e(TAG, message, e);
    }

    /**
     * 获取UniSdkUtils的isDebug成员变量值。
     * 通过反射直接获取静态成员变量的值。
     *
     * @return UniSdkUtils.isDebug字段的值，如果获取失败则返回false
     */
    public static boolean getUniSdkDebugValue() {
        try {
            Class<?> clazz = Class.forName("com.netease.ntunisdk.base.UniSdkUtils");
            // getDeclaredField finds the field only if that class declares it itself, not if it is
            // inherited.
            Field field = clazz.getDeclaredField("isDebug");
            field.setAccessible(true);
            // A primitive boolean field comes back boxed. A null Boolean throws on unboxing at the
            // return, inside the try, so it ends as false.
            Boolean value = (Boolean) field.get(null);
            return value;
        } catch (ClassNotFoundException e) {
            // Log.e is called directly because these paths run inside isDebugEnabled while
            // sDebugEnabled is still null; going through a gated method such as d would re-enter
            // the check and recurse.
            Log.e(TAG, "UniSdkUtils类未找到", e);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "isDebug字段未找到", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "无法访问isDebug字段", e);
        } catch (Exception e) {
            Log.e(TAG, "获取isDebug值时发生异常", e);
        }
        return false;
    }

    public static void i(String message) {
        i(TAG, message);
    }

    public static void i(String tag, String message) {
        if (isDebugEnabled()) Log.i(tag, message);
    }

    public static void i(String tag, String message, Throwable e) {
        if (isDebugEnabled()) Log.i(tag, message, e);
    }

    /**
     * 检查是否应该输出调试日志。
     * 优先检查文件存在性，其次检查UniSdkUtils的isDebug成员变量值。
     * 结果会被缓存以提高性能。
     */
    private static boolean isDebugEnabled() {
        if (sDebugEnabled == null) {
            // The file check short-circuits, so the reflection lookup and its error logs happen
            // only when no marker file exists.
            sDebugEnabled = checkDebugFromFile() || getUniSdkDebugValue();
        }
        return sDebugEnabled;
    }

    /**
     * 重置调试标志检查（用于测试或动态更新文件状态）。
     */
    public static void resetDebugCache() {
        // Makes the next gated log call recheck both the marker file and the reflected field.
        sDebugEnabled = null;
    }

    public static void v(String message) {
        v(TAG, message);
    }

    public static void v(String tag, String message) {
        if (isDebugEnabled()) Log.v(tag, message);
    }

    public static void v(String tag, String message, Throwable e) {
        if (isDebugEnabled()) Log.v(tag, message, e);
    }

    public static void w(String message) {
        w(TAG, message);
    }

    public static void w(String tag, String message) {
        if (isDebugEnabled()) Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable e) {
        if (isDebugEnabled()) Log.w(tag, message, e);
    }
}
