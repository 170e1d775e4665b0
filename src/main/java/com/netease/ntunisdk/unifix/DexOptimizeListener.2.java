package com.netease.ntunisdk.unifix;

import com.netease.ntunisdk.unifix.util.DexOptimizer;
import com.netease.ntunisdk.unifix.util.FileUtil;
import com.netease.ntunisdk.unifix.util.StepProgressReporter;
import com.netease.ntunisdk.unifix.util.UniFixLog;

import java.io.File;
import java.util.ArrayList;

/**
 * Continues the update whether or not optimization succeeded, so a failed optimization never
 * blocks the install step.
 */
public class DexOptimizeListener implements DexOptimizer.DexOptimizeCallback {

    public final DexOptimizeTask task;
    public long startTime;

    public DexOptimizeListener(final DexOptimizeTask task) {
        this.task = task;
    }

    @Override
    public void onStart(File oldApkFile, File newApkFile) {
        // Start time for the durations logged in onFailed and onSuccess.
        startTime = System.currentTimeMillis();
        UniFixLog.info(UniFixPatchActivity.TAG, "onStart : start to parallel optimize dex | size : "
                + oldApkFile.getPath() + " | " + oldApkFile.length());
    }

    @Override
    public void onFailed(File oldApkFile, File newApkFile, Throwable throwable) {
        try {
            UniFixLog.info(UniFixPatchActivity.TAG, "fail to parallel optimize dex |  use time : "
                    + oldApkFile.getPath() + " | " + (System.currentTimeMillis() - startTime));
            UniFixPatchActivity.UpdateHandler.callHandleDex2OatResult(task.handler, task.dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(File oldApkFile, File newApkFile, File optimizedFile) {
        try {
            UniFixLog.info(UniFixPatchActivity.TAG, "success to parallel optimize dex | opt file | opt file size | use time : "
                    + oldApkFile.getPath() + " | "
                    + optimizedFile.getPath() + " | " + optimizedFile.length() + " | "
                    + (System.currentTimeMillis() - startTime));
            // Only output inside optimize_dex triggers cleanup. All other files in that directory
            // are deleted, and just the new output is kept.
            if (optimizedFile.getPath().contains("optimize_dex")) {
                String fileName = optimizedFile.getName();
                UniFixLog.info(UniFixPatchActivity.TAG, "onSuccess fileName : " + fileName);
                ArrayList<String> whiteList = new ArrayList<>();
                whiteList.add(fileName);
                FileUtil.deletePathExcept(optimizedFile.getParent(), whiteList);
            }
            StepProgressReporter.dispatchProgress("apk", "split_optimize", 100f, null, true);
            UniFixPatchActivity.UpdateHandler.callHandleDex2OatResult(task.handler, task.dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
