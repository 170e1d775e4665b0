/*
 * Receives DexOptimizer callbacks for one task and logs timing under a tag chosen by which
 * constructor was used. On success it prunes the output directory and reports split_optimize
 * progress as complete before continuing.
 */
package com.netease.ntunisdk.unifix;

import com.netease.ntunisdk.unifix.util.DexOptimizer;
import com.netease.ntunisdk.unifix.util.FileUtil;
import com.netease.ntunisdk.unifix.util.StepProgressReporter;
import com.netease.ntunisdk.unifix.util.UniFixLog;

import java.io.File;
import java.util.ArrayList;

/**
 * Continues the update whether or not optimization succeeded, so a failed optimization never
 * blocks the install step. A DexOptimizeTask (UniFixPatchActivity) continues through
 * callHandleDex2OatResult with its dir; a SplitDexTask (UniFixBase) through handleDex2OatResultOf
 * with its reason.
 */
public class DexOptimizeListener implements DexOptimizer.DexOptimizeCallback {

    /**
     * Each constructor sets exactly one of task and splitTask, and tag() and continueUpdate()
     * branch on whether task is null.
     */
    public final DexOptimizeTask task;
    public final SplitDexTask splitTask;
    /**
     * Set in onStart; if onStart never ran, the elapsed times logged later are measured from 0.
     */
    public long startTime;

    public DexOptimizeListener(final DexOptimizeTask task) {
        this.task = task;
        this.splitTask = null;
    }

    public DexOptimizeListener(SplitDexTask task) {
        this.task = null;
        this.splitTask = task;
    }

    private String tag() {
        return task != null ? UniFixPatchActivity.TAG : "UniFixBase";
    }

    private void continueUpdate() {
        if (task != null) {
            UniFixPatchActivity.UpdateHandler.callHandleDex2OatResult(task.handler, task.dir);
        } else {
            UniFixBase.UiHandler.handleDex2OatResultOf(splitTask.handler, splitTask.reason);
        }
    }

    @Override
    public void onStart(File oldApkFile, File newApkFile) {
        startTime = System.currentTimeMillis();
        UniFixLog.info(tag(), "onStart : start to parallel optimize dex | size : "
                + oldApkFile.getPath() + " | " + oldApkFile.length());
    }

    @Override
    public void onFailed(File oldApkFile, File newApkFile, Throwable throwable) {
        try {
            UniFixLog.info(tag(), "fail to parallel optimize dex |  use time : "
                    + oldApkFile.getPath() + " | " + (System.currentTimeMillis() - startTime));
            continueUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(File oldApkFile, File newApkFile, File optimizedFile) {
        try {
            UniFixLog.info(tag(), "success to parallel optimize dex | opt file | opt file size | use time : "
                    + oldApkFile.getPath() + " | "
                    + optimizedFile.getPath() + " | " + optimizedFile.length() + " | "
                    + (System.currentTimeMillis() - startTime));
            // Only output inside the optimize_dex directory is pruned. Every other entry in the
            // parent is deleted and this file is kept. For example, with new.odex and old.odex
            // present, old.odex is removed.
            if (optimizedFile.getPath().contains("optimize_dex")) {
                String fileName = optimizedFile.getName();
                UniFixLog.info(tag(), "onSuccess fileName : " + fileName);
                ArrayList<String> whiteList = new ArrayList<>();
                whiteList.add(fileName);
                FileUtil.deletePathExcept(optimizedFile.getParent(), whiteList);
            }
            // Progress is reported as 100 percent before the update continues.
            StepProgressReporter.dispatchProgress("apk", "split_optimize", 100f, null, true);
            continueUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
