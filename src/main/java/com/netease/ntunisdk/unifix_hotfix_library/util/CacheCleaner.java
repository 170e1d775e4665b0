/*
 * Deletes the patch data the library keeps on disk and in shared preferences, and manages a
 * presence-only marker file named cleanup in the UniFix data directory. clearAll runs four
 * deletion steps in turn: the main directory, then older config files and so directories, then
 * several other directories, then two preference stores. It returns true only if every step
 * reported success. Each step catches its own errors and turns them into false, so one failing
 * step does not stop the rest.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;

/**
 * 用于清理 UniFix 补丁包及相关辅助数据
 */
public class CacheCleaner {

    public static final String TAG;

    public static final String CLEANUP_MARKER = "cleanup";

    static {
        TAG = "h";
    }

    /**
     * 清理所有补丁数据
     *
     * @param context 应用上下文
     * @return 是否清理成功
     */
    public static boolean clearAll(Context context) {
        try {
            long start = System.currentTimeMillis();
            //删除主要文件
            boolean success1 = deleteMainFile(context);
            //删除旧版本文件
            boolean success2 = deleteOldFiles(context);
            boolean isAllDelete = success1 && success2;
            //删除其他位置补丁数据存储
            isAllDelete = verifyCleared(context) && isAllDelete;
            //删除测试数据文件
            isAllDelete = deleteTestPrefs(context) && isAllDelete;
            if (LogUtil.isDebug) {
                long cost = System.currentTimeMillis() - start;
                LogUtil.d(TAG, "clear -> time cost: " + cost);
            }
            return isAllDelete;

        } catch (Throwable thr) {
            if (LogUtil.isDebug) {
                thr.printStackTrace();
            }
            return false;
        }
    }

    /**
     * 删除UniFix主要文件
     *
     * @param context 应用上下文
     * @return 是否删除成功
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static boolean deleteMainFile(Context context) {
        try {
            String UniFixDirPath = UniFixInfoUtil.getUniFixDir(context);
            File UniFixDir = new File(UniFixDirPath);
            // A directory that does not exist counts as already deleted, so repeated clears still
            // report success.
            if (!UniFixDir.exists()) {
                return true;
            }
            return UniFixSoUtils.deleteFileTree(UniFixDir, null);
        } catch (Throwable thr) {
            if (LogUtil.isDebug) {
                thr.printStackTrace();
            }
            return false;
        }
    }

    /**
     * 删除记录补丁包版本打开时间的数据
     *
     * @param context 应用上下文
     * @return 是否删除成功
     */
    @SuppressWarnings("ApplySharedPref")
    public static boolean deleteTimeRecorderPrefs(Context context) {
        try {
            // From API 24 the preference file itself is removed; below that only its contents are
            // cleared, and commit writes synchronously so the returned flag reflects the write.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return context.deleteSharedPreferences("AppTimeRecorder_v2");
            } else {
                return context
                        .getSharedPreferences("AppTimeRecorder_v2", Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .commit();
            }
        } catch (Throwable e) {
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * 删除其他位置存储的补丁数据
     */
    public static boolean verifyCleared(Context context) {
        try {

            boolean success = UniFixSoUtils.deleteFileTree(UnityTools.getUnityInfoDir(context), null);

            // Each later deletion sits left of && so all four locations are attempted; the result
            // is true only if all four succeed.
            success = UniFixSoUtils.deleteFileTree(context.getDir("uf_ver", Context.MODE_PRIVATE), null) && success;
            success = UniFixSoUtils.deleteFileTree(context.getDir("uf_data", Context.MODE_PRIVATE), null) && success;

            return UniFixSoUtils.deleteFileTree(new File(context.getFilesDir(), "unifix_background_picture"), null) && success;

        } catch (Throwable thr) {
            if (LogUtil.isDebug) {
                thr.printStackTrace();
            }
            return false;
        }
    }

    /**
     * 删除旧版本的配置文件和so库目录
     *
     * @param context 应用上下文
     * @return 是否删除成功
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static boolean deleteOldFiles(Context context) {
        try {
            //根目录不存在就没必要删除
            File UniFixSoRootDir = UniFixSoUtils.getSoUfRootDir(context);
            // Without the root directory nothing below is attempted and the method reports
            // success.
            if (!UniFixSoRootDir.exists()) {
                return true;
            }
            //删除旧版本的UniFix配置文件
            File configInfoFile = UniFixSoUtils.getUniFixSoConfigFile(context);
            // The results of these two file deletes are ignored; only deleteSoDirsExcept decides
            // the return value.
            if (configInfoFile.exists()) {
                configInfoFile.delete();
            }
            //删除旧版本的other配置文件
            File otherConfigInfoFile = UniFixSoUtils.getOtherConfigFile(context);
            if (otherConfigInfoFile.exists()) {
                otherConfigInfoFile.delete();
            }
            //删除so库的存储目录
            return UniFixSoUtils.deleteSoDirsExcept(context, null);
        } catch (Throwable thr) {
            if (LogUtil.isDebug) {
                thr.printStackTrace();
            }
            return false;
        }
    }

    /**
     * 清理测试版本数据prefs
     *
     * @param context 应用上下文
     * @return 是否删除成功
     */
    @SuppressWarnings("ApplySharedPref")
    public static boolean deleteTestPrefs(Context context) {
        try {
            //删除时间记录数据
            boolean deleted = deleteTimeRecorderPrefs(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return context.deleteSharedPreferences("uniFixSp4Test") && deleted;
            } else {
                return (context.getSharedPreferences("uniFixSp4Test", Context.MODE_PRIVATE).edit().clear().commit()) && deleted;
            }
        } catch (Throwable ignored) {
        }
        // Reached only when an exception was caught, which is swallowed without logging.
        return false;
    }

    public static void deleteCleanupMarker(Context context){
        // The delete result is discarded, so callers cannot tell a failed delete from an absent
        // marker.
        getCleanupMarkerFile(context).delete();
    }

    public static File getCleanupMarkerFile(Context context) {
        File dataDir = UniFixDataFiles.getUfDataDir(context);
        return new File(dataDir, CLEANUP_MARKER);
    }

    public static boolean hasCleanupMarker(Context context) {
        return getCleanupMarkerFile(context).exists();
    }

    public static void createCleanupMarker(Context context) {
        File markerFile = getCleanupMarkerFile(context);
        // Creation is skipped when the file already exists, so repeated calls are harmless; an
        // IOException leaves no marker and is printed only when LogUtil.isDebug is set.
        if (!markerFile.exists()) {
            try {
                markerFile.createNewFile();
            } catch (IOException e) {
                if (LogUtil.isDebug) {
                    e.printStackTrace();
                }
            }
        }
    }
}
