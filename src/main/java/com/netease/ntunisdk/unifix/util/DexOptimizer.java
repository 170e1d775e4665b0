/*
 * Loads an apk through DexFile.loadDex with an output path in outDir, reporting start and then
 * success or failure to the callback. All of it runs synchronously on the caller's thread.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;

import java.io.File;

import dalvik.system.DexFile;

/**
 * Has the runtime optimize the dex of a new apk ahead of the restart that loads it, so that the
 * first start on the new version is not slowed by it. Runs on the caller's thread.
 */
public class DexOptimizer {
    public static final String TAG = "DexOptimizer";

    public interface DexOptimizeCallback {
        void onStart(File srcFile, File outDir);

        void onFailed(File srcFile, File outDir, Throwable cause);

        /** optimizedFile: the runtime's output in outDir, or srcFile when it keeps none there. */
        void onSuccess(File srcFile, File outDir, File optimizedFile);
    }

    @SuppressWarnings("deprecation")
    public static void optimize(Context context, File apk, File outDir, DexOptimizeCallback callback) {
        // onStart runs outside the try, so an exception it throws reaches the caller and neither
        // onSuccess nor onFailed follows.
        callback.onStart(apk, outDir);
        try {
            // A missing apk goes to onFailed through the catch below, like any other error.
            if (!apk.isFile()) {
                throw new IllegalArgumentException("no apk at " + apk);
            }
            String name = apk.getName();
            int dot = name.lastIndexOf('.');
            // The output name is the apk's name with its last extension swapped. "patch.apk" gives
            // "patch.dex", "a.b.apk" gives "a.b.dex", and ".hidden" (dot at index 0) gives
            // ".hidden.dex".
            File out = new File(outDir, (dot > 0 ? name.substring(0, dot) : name) + ".dex");
            DexFile dex = DexFile.loadDex(apk.getAbsolutePath(), out.getAbsolutePath(), 0);
            dex.close();
            // A missing out file is not treated as a failure: onSuccess then gets the apk itself.
            callback.onSuccess(apk, outDir, out.exists() ? out : apk);
        } catch (Throwable t) {
            UniFixLog.error(TAG, "optimize " + apk + " -> " + t);
            callback.onFailed(apk, outDir, t);
        }
    }
}
