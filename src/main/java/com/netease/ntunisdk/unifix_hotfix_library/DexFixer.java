/*
 * Installs the dex part of a patch. It first checks that the apk file exists, then makes sure the
 * optimized-dex directory exists under the given directory. It then passes the apk as a one-item
 * dex list, together with the app's class loader, to SystemClassLoaderAdder.installDexes. Any
 * throwable from these steps is logged and turned into false, so callers only ever see a boolean
 * and get no exception.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import android.app.Application;

import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs the dex files of an apk into the app's class loader. SystemClassLoaderAdder checks the
 * install against the version code and takes it back when the check fails.
 */
public class DexFixer {
    public static final String TAG = "DexFixer";

    /**
     * @param apkPath              the apk whose dex files are installed
     * @param unifixDirectory      the patch directory, cleared when the installed dex fails its check
     * @param directoryFor64BitAbi the directory that holds the optimized dex
     * @param newApkVersionCode    the version code that the installed dex must report
     * @return false when the apk is missing or the install or its check fails
     */
    public static boolean loadDex(Application application, String apkPath, String unifixDirectory, String directoryFor64BitAbi, long newApkVersionCode) {
        LogUtil.i(TAG, "loadDex apkPath: " + apkPath + ", versionCode: " + newApkVersionCode);
        File apkFile = new File(apkPath);
        if (!apkFile.isFile()) {
            LogUtil.w(TAG, "loadDex: apk does not exist: " + apkPath);
            return false;
        }
        try {
            // The optimized dex goes into a subdirectory named by SystemClassLoaderAdder, created
            // on demand. The result of mkdirs is not checked, so a failure to create it only
            // surfaces inside installDexes.
            File dexOptDir = new File(directoryFor64BitAbi, SystemClassLoaderAdder.DexPatchUtil.OPTIMIZE_DEX_DIR_NAME);
            if (!dexOptDir.exists()) {
                dexOptDir.mkdirs();
            }
            List<File> dexFiles = new ArrayList<>();
            dexFiles.add(apkFile);
            // A class loader that is not a PathClassLoader throws ClassCastException here, which
            // the catch below reports as a failed load.
            SystemClassLoaderAdder.installDexes(application, (PathClassLoader) application.getClassLoader(), dexOptDir,
                    dexFiles, unifixDirectory, newApkVersionCode);
            return true;
        } catch (Throwable t) {
            if (LogUtil.isDebug) {
                t.printStackTrace();
            }
            LogUtil.e(TAG, "loadDex failed: " + t);
            return false;
        }
    }
}
