/*
 * Locates the newly built APK and starts dex optimization on it, with output going to an
 * optimize_dex folder under the activity's files directory. It passes the APK, that folder and a
 * DexOptimizeListener built from this task to DexOptimizer.optimize.
 * UpdateHandler.onSplitApkFinished starts it on a new thread after a successful split.
 */
package com.netease.ntunisdk.unifix;

import com.netease.ntunisdk.unifix.Share.ShareCallbackCode;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.util.DexOptimizer;
import com.netease.ntunisdk.unifix.util.UniFixUtils;

import java.io.File;

public class DexOptimizeTask implements Runnable {
    public final UniFixPatchActivity.UpdateHandler handler;
    public final String dir;

    public DexOptimizeTask(final UniFixPatchActivity.UpdateHandler handler, final String dir) {
        this.handler = handler;
        this.dir = dir;
    }

    @Override
    public void run() {
        try {
            String apkDir = UniFixUtils.getNewApkDir(UniFixPatchActivity.UpdateHandler.getActivity(handler));
            String apkPath = apkDir
                    + File.separator
                    + ShareFunc.getPropStr("new_apk_name");
            String path = handler.activity.getFilesDir().getAbsolutePath()
                    + File.separator
                    + "optimize_dex";
            // The output folder is created on the first run and reused after that.
            File dexDir = new File(path);
            if (!dexDir.exists()) {
                dexDir.mkdirs();
            }
            DexOptimizer.optimize(handler.activity, new File(apkPath), dexDir, new DexOptimizeListener(this));
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionLogger.logException(e, new StringBuilder("splitApkFinish startDex2Oat IOException : "), "UniFixPatchActivity");
            // On any exception the failure is logged and the update ends as UPDATE_FINISHED, with
            // no retry dialog.
            handler.notifyUpdateState(ShareCallbackCode.UPDATE_FINISHED, null);
        }
    }
}
