/*
 * Maps an error type to its BaseZip subclass and runs start on a fresh ZipCore for the folder; an
 * unknown type is logged and gives null.
 */
package com.netease.androidcrashhandler.zip;

import com.netease.androidcrashhandler.util.LogUtils;

import java.io.File;

/**
 * Zips a report folder with the zip class of its error type. The zip waits in the upload folder;
 * nothing here sends it.
 */
public class ZipProxy {
    private static final ZipProxy INSTANCE = new ZipProxy();

    public static ZipProxy getInstance() {
        return INSTANCE;
    }

    /** Returns the zip written to uploadDir, or null. */
    public File zipAndUploadTypeFile(String type, String dir, String uploadDir) {
        // A new ZipCore for each call, because it is bound to the single folder being zipped.
        ZipCore core = new ZipCore(dir);
        BaseZip zip;
        if ("ANDROID_JAVA_EXCEPTION".equals(type)) {
            zip = new JavaCrashZip(core, uploadDir);
        } else if ("SNAPSHOT".equals(type)) {
            zip = new GameFrozeZip(core, uploadDir);
        } else if ("BACKTRACE_SNAPSHOT".equals(type)) {
            zip = new BackTraceSnapShotZip(core, uploadDir);
        } else {
            LogUtils.w("trace", "ZipProxy: no zip for " + type);
            return null;
        }
        // Also null when the folder is not a report of this type or the subclass defers it.
        return zip.start();
    }
}
