/*
 * Creates <app files>/crashhunter, publishes its path in the static sUploadFilePath that the other
 * classes read, and writes a json of the build and the app version there. init must run before any
 * report or param file can be written.
 */
package com.netease.androidcrashhandler.init;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;

import org.json.JSONObject;

import java.io.File;

/**
 * The crash hunter's set-up: its folder (where reports and their zips wait for upload) and the
 * device info file that goes into each report.
 */
public class InitProxy {
    private static final String TAG = "InitProxy";
    public static final String DEVICE_FILE = "crashhunter.di";
    public static final String PARAM_FILE = "crashhunter.param";

    /** The crash hunter's folder; null before init. */
    public static String sUploadFilePath;

    private static final InitProxy INSTANCE = new InitProxy();

    public static InitProxy getInstance() {
        return INSTANCE;
    }

    /** Creates the folder under the app's files and writes the device info. */
    public void init(Context context) {
        // The folder is under the app's private files, so it needs no storage permission.
        File dir = new File(context.getFilesDir(), "crashhunter");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Set before the device info is built, so a failure below still leaves the folder usable.
        sUploadFilePath = dir.getAbsolutePath();
        try {
            JSONObject di = new JSONObject();
            di.put("brand", Build.BRAND);
            di.put("model", Build.MODEL);
            di.put("os_ver", Build.VERSION.RELEASE);
            di.put("sdk_int", Build.VERSION.SDK_INT);
            // Gives an empty string when the build lists no ABI, so [0] is never read from an
            // empty array.
            di.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
            di.put("package", context.getPackageName());
            // Throws if the package is not found; the catch then skips the device file entirely,
            // because the json is written only at the end.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            di.put("version_name", info.versionName);
            di.put("version_code", info.versionCode);
            CUtil.str2File(di.toString(), sUploadFilePath, DEVICE_FILE, true);
        } catch (Exception e) {
            LogUtils.e(TAG, "device info: " + e);
        }
    }

    /** True when the app is hardened (packed); no packer is looked for, so it is always false. */
    public boolean isIsHardened() {
        return false;
    }
}
