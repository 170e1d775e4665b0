/*
 * Makes sure the folder for heap analyses exists, only once and only after the crash hunter's
 * folder is known.
 */
package com.netease.androidcrashhandler.jvmDumper.base;

import android.content.Context;

import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.util.LogUtils;

import java.io.File;

/** Sets up the Java heap monitor once: its output folder under the crash hunter's folder. */
public enum JvmMonitorInitTask {
    INSTANCE;

    /** Where the heap analyses are written, relative to the crash hunter's folder. */
    public static final String ANALYSIS_DIR = "JVM_OOM_STABLE_" + File.separator + "memory" + File.separator + "hprof-aly";

    private boolean mInited;

    public synchronized void init(Context context) {
        if (mInited || InitProxy.sUploadFilePath == null) {
            return;
        }
        File dir = new File(InitProxy.sUploadFilePath, ANALYSIS_DIR);
        // Stays false when the folder could not be made, so a later init tries again; a call made
        // before InitProxy.init also leaves it false.
        mInited = dir.isDirectory() || dir.mkdirs();
        LogUtils.i("trace", "JvmMonitorInitTask [init] " + dir + " " + mInited);
    }
}
