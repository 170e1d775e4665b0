/*
 * start runs a fixed sequence over one folder. It lists the folder's regular files, sorted by
 * name, into mFileNameList and lets the subclass adjust that list through preOprate and
 * connectFile. It then asks checkEffective and afterOperate, drops screenshots the subclass does
 * not want, and hands the rest, with a json info entry, to ZipCore. The protected helpers serve
 * the hooks: they rename a screenshot or pull the process's heap analysis into the folder, and
 * they keep mFileNameList in step with the disk.
 */
package com.netease.androidcrashhandler.zip;

import android.text.TextUtils;

import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.jvmDumper.base.JvmMonitorInitTask;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Zips one report folder for one error type: the subclass checks that the folder holds a report of
 * its type (checkEffective) and prepares it (afterOperate: 1 = zip, 2 = skip); the zip,
 * <errorType>_<folder>.zip, goes to the zip location with an info entry (error type, sub type, time
 * of the event). Screenshots (action_data_*) go in only when the subclass needs them.
 */
public abstract class BaseZip {
    private static final String TAG = "trace";
    static final String INFO_ENTRY = "crashhunter.info";

    private final ZipCore mZipCore;
    private final String mZipFileLocation;
    /**
     * Filled by start and changed by the hooks; it is never cleared, and only the names in it at
     * the end are zipped.
     */
    protected List<String> mFileNameList = new ArrayList<>();
    protected String mTargetDir;

    public BaseZip(ZipCore zipCore, String zipFileLocation) {
        mZipCore = zipCore;
        mZipFileLocation = zipFileLocation;
        mTargetDir = zipCore.mTargetDir;
    }

    protected abstract void preOprate();

    protected abstract void connectFile();

    protected abstract boolean needExternalFile(String fileName);

    protected abstract boolean checkEffective();

    protected abstract long actionTime();

    protected abstract String getSubErrorType();

    protected abstract String getErrorType();

    protected abstract int afterOperate();

    /** Zips the folder; returns the zip, or null when there is nothing to send now. */
    File start() {
        // list returns null when the folder is missing or is not a folder, and nothing is zipped
        // then.
        String[] names = new File(mTargetDir).list();
        if (names == null) {
            LogUtils.w(TAG, "BaseZip [start] no folder " + mTargetDir);
            return null;
        }
        // Sorting by name gives the hooks their input, and the zip its entries, in the same order
        // on every device.
        Arrays.sort(names);
        for (String name : names) {
            if (new File(mTargetDir, name).isFile()) {
                mFileNameList.add(name);
            }
        }
        preOprate();
        connectFile();
        if (!checkEffective()) {
            LogUtils.w(TAG, "BaseZip [start] no " + getErrorType() + " report in " + mTargetDir);
            return null;
        }
        // Any result other than 1, including 2, leaves the folder unzipped, and null tells the
        // caller nothing was written.
        if (afterOperate() != 1) {
            LogUtils.i(TAG, "BaseZip [start] " + getErrorType() + " zip skipped for now: " + mTargetDir);
            return null;
        }
        List<String> files = new ArrayList<>();
        for (String name : mFileNameList) {
            // Example: action_data_3 is kept only if needExternalFile("action_data_3") is true;
            // every other name is always kept.
            if (!name.startsWith("action_data_") || needExternalFile(name)) {
                files.add(name);
            }
        }
        JSONObject info = new JSONObject();
        try {
            info.put("error_type", getErrorType());
            info.put("sub_error_type", getSubErrorType());
            info.put("action_time", actionTime());
        } catch (Exception e) {
            LogUtils.e(TAG, "BaseZip [start] " + e);
        }
        // Example: type ANDROID_JAVA_EXCEPTION and folder JAVA_CRASH_123 give
        // ANDROID_JAVA_EXCEPTION_JAVA_CRASH_123.zip.
        File zip = new File(mZipFileLocation, getErrorType() + "_" + new File(mTargetDir).getName() + ".zip");
        if (!mZipCore.zip(files, INFO_ENTRY, info.toString(), zip)) {
            return null;
        }
        LogUtils.i(TAG, "BaseZip [start] " + zip + " " + files);
        return zip;
    }

    /** Renames the screenshot to .jpg (it is a JPEG written without a suffix). */
    protected void changeScreenShotFileSuffix(String fileName) {
        if (TextUtils.isEmpty(fileName) || fileName.endsWith(".jpg")) {
            return;
        }
        File from = new File(mTargetDir, fileName);
        // The list is updated only when the rename succeeded, so it names the file as it is on
        // disk.
        if (from.renameTo(new File(mTargetDir, fileName + ".jpg"))) {
            int i = mFileNameList.indexOf(fileName);
            if (i >= 0) {
                mFileNameList.set(i, fileName + ".jpg");
            }
        }
    }

    /** Brings the heap analysis of the process (if the heap monitor wrote one) into the folder. */
    protected void findOOMAnalyzeFile(String pid) {
        if (TextUtils.isEmpty(pid) || InitProxy.sUploadFilePath == null) {
            return;
        }
        File[] files = new File(InitProxy.sUploadFilePath, JvmMonitorInitTask.ANALYSIS_DIR).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File f = files[i];
            // Matches names that hold _<pid>_ and end in .json, skipping empty files; only the
            // first match in listFiles order is taken.
            if (f.getName().contains("_" + pid + "_") && f.getName().endsWith(".json") && f.length() > 0
                    && CUtil.copyFile(f.getPath(), new File(mTargetDir, f.getName()).getPath())) {
                mFileNameList.add(f.getName());
                // Deleted only after a successful copy, so the analysis moves into exactly one
                // report and is not lost when the copy fails.
                f.delete();
                return;
            }
        }
    }
}
