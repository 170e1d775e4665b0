/*
 * Provides two identifiers, each cached in a static field and persisted as a file in the directory
 * returned by UniFixDataFiles.getUfDataDir. The data id is whatever non-empty text data_id.info
 * holds; if the file is missing or empty, the current millisecond time is used and written back.
 * The install id is tied to the base APK path: a JSON record of the path and id is reused while
 * the recorded path equals the current one, and otherwise the id is rebuilt with md5String of the
 * path and the record rewritten. Once a non-empty value is cached, neither method reads the disk
 * again within the process.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.unifix_hotfix_library.ExceptionLogger;

import java.io.File;

import org.json.JSONObject;

public class DataInstallIdUtil {
    public static final String LOG_TAG = "DataInstallId";
    public static final String INSTALL_ID_FILE_NAME = "install_id.info";
    public static final String DATA_ID_FILE_NAME = "data_id.info"; // 数据标识
    public static final String INSTALL_ID_KEY = "install_id";
    /**
     * Empty means not yet computed, so getInstallId keeps recomputing on every call until a
     * non-empty value is stored here.
     */
    public static String installId = "";
    public static String dataId = ""; // 数据标识

    /*获取数据标识*/
    public static String getDataId(Context appContext) {
        try {
            // The disk is read only while the cache is empty; after the first non-empty value,
            // later calls return it directly.
            if (TextUtils.isEmpty(dataId)) {
                File dataIdFile = new File(UniFixDataFiles.getUfDataDir(appContext),
                        DATA_ID_FILE_NAME);
                if (dataIdFile.exists()) {
                    dataId = UniFixDataFiles.readFileString(dataIdFile.getAbsolutePath());
                }
                if (TextUtils.isEmpty(dataId)) {
                    // The fallback is the decimal string of System.currentTimeMillis(); it is
                    // cached even if the write fails, so this process keeps it but the next launch
                    // would generate another one.
                    dataId = "" + System.currentTimeMillis();
                    boolean appendSuccess = UniFixDataFiles.writeFileString(dataIdFile.getAbsolutePath(), dataId);
                    LogUtil.d(LOG_TAG, "getDataId -> write: " + appendSuccess);
                }
            }
        } catch (Exception e) {
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            // On an exception the method still returns the field, which may be empty or may hold a
            // value set before the failure.
            ExceptionLogger.logException("getDataId -> e: ", e, LOG_TAG);
        }
        return dataId;
    }

    public static String getInstallId(Context appContext) {
        try {
            if (!TextUtils.isEmpty(installId)) {
                return installId;
            }
            String apkPath = UniFixDataFiles.getBaseApkPath(appContext);
            // Without a base APK path no id can be derived, so "" is returned and nothing is
            // cached, letting the next call try again.
            if (TextUtils.isEmpty(apkPath)) {
                return "";
            }
            File installIdFile = new File(UniFixDataFiles.getUfDataDir(appContext),
                    INSTALL_ID_FILE_NAME);
            String apkPathRec = null;
            JSONObject installIdRecJSON = null;
            if (installIdFile.exists()) {
                // An unreadable or malformed record is ignored here, which leaves installIdRecJSON
                // null and sends control to the regenerating branch.
                try {
                    installIdRecJSON = new JSONObject(UniFixDataFiles.readFileString(
                            installIdFile.getAbsolutePath()));
                    apkPathRec = installIdRecJSON.optString("base_apk_path");
                } catch (Exception e) {
                }
            }
            // The record is reused only when its base_apk_path equals the current path; a record
            // without install_id yields "" from optString, so the id stays empty and is looked up
            // again next call.
            if (apkPath != null && installIdRecJSON != null && apkPath.equals(apkPathRec)) {
                installId = installIdRecJSON.optString(INSTALL_ID_KEY);
            } else {
                // The old record is removed before the new one is written; the result of delete is
                // not checked.
                installIdFile.delete();
                JSONObject installIdJSON = new JSONObject();
                // The id depends only on the path, so regenerating it for an unchanged path gives
                // the same value.
                installId = UniFixDataFiles.md5String(apkPath);
                installIdJSON.put("base_apk_path", apkPath);
                installIdJSON.put(INSTALL_ID_KEY, installId);
                boolean appendSuccess = UniFixDataFiles.writeFileString(
                        installIdFile.getAbsolutePath(), installIdJSON.toString());
                LogUtil.d(LOG_TAG, "getInstallId -> write: " + appendSuccess);
            }
        } catch (Exception e) {
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            ExceptionLogger.logException("getInstallId -> e: ", e, LOG_TAG);
        }
        return installId;
    }
}
