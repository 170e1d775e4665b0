/*
 * Runnable that optimizes the new APK's dex. It reads the APK from the new-APK directory under the
 * file name from the new_apk_name property, and writes output to filesDir/optimize_dex. A
 * DexOptimizeListener wrapping this task resumes the update through the handler with the stored
 * reason.
 */
package com.netease.ntunisdk.unifix;

import android.content.Context;

import com.netease.ntunisdk.unifix.Share.ShareCallbackCode;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.util.DexOptimizer;
import com.netease.ntunisdk.unifix.util.UniFixUtils;

import java.io.File;

public class SplitDexTask implements Runnable {
    public final UniFixBase.UiHandler handler;
    public final String reason;

    public SplitDexTask(UniFixBase.UiHandler handler, String reason) {
        this.handler = handler;
        this.reason = reason;
    }

    @Override
    public void run() {
        try {
            String optimizeDirPath = UniFixUtils.getNewApkDir((Context) UniFixBase.UiHandler.getActivityRef(this.handler).get()) + File.separator + ShareFunc.getPropStr("new_apk_name");
            String optimizeDex = this.handler.activityRef.get().getFilesDir().getAbsolutePath() + File.separator + "optimize_dex";
            File optimizeDexDir = new File(optimizeDex);
            // The output directory is created on demand. It is the same optimize_dex path that
            // DexOptimizeListener prunes on success.
            if (!optimizeDexDir.exists()) {
                optimizeDexDir.mkdirs();
            }
            // On this path the update continues only through the listener callbacks, not on return
            // from this call.
            DexOptimizer.optimize(this.handler.activityRef.get(), new File(optimizeDirPath), optimizeDexDir, new DexOptimizeListener(this));
        } catch (Exception e) {
            // Any setup failure, such as a cleared activity reference, ends the flow with
            // UPDATE_FINISHED instead of reaching the listener.
            e.printStackTrace();
            ExceptionLogger.logException(e, new StringBuilder("splitApkFinish startDex2Oat IOException : "), "UniFixBase");
            UniFixBase.UiHandler.notifyUpdateStateOf(this.handler, ShareCallbackCode.UPDATE_FINISHED, null);
        }
    }
}
