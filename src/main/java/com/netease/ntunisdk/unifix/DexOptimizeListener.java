package com.netease.ntunisdk.unifix;

import com.netease.ntunisdk.unifix.util.DexOptimizer;
import com.netease.ntunisdk.unifix.util.FileUtil;
import com.netease.ntunisdk.unifix.util.StepProgressReporter;
import com.netease.ntunisdk.unifix.util.UniFixLog;

import java.io.File;
import java.util.ArrayList;

/**
 * Both success and failure continue through handleDex2OatResultOf with the task's handler and
 * reason.
 */
public class DexOptimizeListener implements DexOptimizer.DexOptimizeCallback {
    public long startTimeMillis;
    public final SplitDexTask splitTask;

    public DexOptimizeListener(SplitDexTask task) {
        this.splitTask = task;
    }

    @Override // com.netease.ntunisdk.unifix.util.DexOptimizer.DexOptimizeCallback
    public void onStart(File srcDexFile, File optDexFile) {
        // Elapsed times in onFail and onSuccess are measured from this start mark.
        this.startTimeMillis = System.currentTimeMillis();
        UniFixLog.info("UniFixBase", "onStart : start to parallel optimize dex | size : " + srcDexFile.getPath() + " | " + srcDexFile.length());
    }

    @Override // com.netease.ntunisdk.unifix.util.DexOptimizer.DexOptimizeCallback
    public void onFail(File srcDexFile, File optDexFile, Throwable cause) {
        UniFixLog.info("UniFixBase", "fail to parallel optimize dex |  use time : " + srcDexFile.getPath() + " | " + (System.currentTimeMillis() - this.startTimeMillis));
        UniFixBase.UpdateHandler.handleDex2OatResultOf(this.splitTask.handler, this.splitTask.reason);
    }

    @Override // com.netease.ntunisdk.unifix.util.DexOptimizer.DexOptimizeCallback
    public void onSuccess(File srcDexFile, File optDexFile, File optimizedFile) {
        try {
            UniFixLog.info("UniFixBase", "success to parallel optimize dex | opt file | opt file size | use time : " + srcDexFile.getPath() + " | " + optimizedFile.getPath() + " | " + optimizedFile.length() + " | " + (System.currentTimeMillis() - this.startTimeMillis));
            // Only output inside optimize_dex triggers pruning: every other file in that directory
            // is deleted and just this optimized file is kept.
            if (optimizedFile.getPath().contains("optimize_dex")) {
                String fileName = optimizedFile.getName();
                UniFixLog.info("UniFixBase", "onSuccess fileName : " + fileName);
                ArrayList<String> saveDexListOfOpt = new ArrayList<>();
                saveDexListOfOpt.add(fileName);
                FileUtil.deletePathExcept(optimizedFile.getParent(), saveDexListOfOpt);
            }
            // Progress is reported as complete before control returns to the update handler.
            StepProgressReporter.dispatchProgress("apk", "split_optimize", 100.0f, null, true);
            UniFixBase.UpdateHandler.handleDex2OatResultOf(this.splitTask.handler, this.splitTask.reason);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
