/*
 * Drives the native-library (so) hot-update flow. It asks the update server for a target so
 * version and decides whether to roll back, skip or accept it. It extracts and verifies the
 * optional so_addition archive, and reports status back to the server. handleVersionConflict is
 * the central step: it posts device data through querySoUpdateInfo, checks the response, and on
 * acceptance writes many ShareFunc props that later download and install stages read. Reports pass
 * through reportSoStatusAsync, reportSoEvent, buildReportJson and sendSoReport, and a "reported"
 * JSON file under the so root dir lets hasReported and recordReport suppress repeated status 0 and
 * 3 reports. Static fields hold process-wide state: the cached so URL, the enabled and pending
 * flags, and volatile ready/state markers.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.unifix.ExceptionLogger;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixErrorLogger;
import com.netease.ntunisdk.unifix.view.NotificationUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.DataInstallIdUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.ElapsedCallback;
import com.netease.ntunisdk.unifix_hotfix_library.util.FileProcessingUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.LaunchCrashInfo;
import com.netease.ntunisdk.unifix_hotfix_library.util.SoHashUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.UnityTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoFixUtils extends UniFixSoUtils {
    public static final String LOG_TAG = "SoFixUtils";
    /**
     * Name prefix that cleanStaleSoAdditionStaging matches when deleting leftover directories;
     * extractSoAddition names its staging dir "staging_" plus the destination name, so it matches
     * only when that name begins with "unifix_so_addition_".
     */
    public static final String SO_ADDITION_STAGING_PREFIX = "staging_unifix_so_addition_";
    /**
     * Key of the report timestamp; hasReported and recordReport reset it to 0 so two reports
     * differing only in send time compare equal.
     */
    public static final String UNIX_MILLI_KEY = "unix_milli";

    public static boolean soFixEnabled = true;
    /**
     * Volatile so a write on one thread is seen by readers on other threads without locking.
     */
    public static volatile boolean ready = true;
    public static volatile int currentState;

    public static final int REPORT_MODE_FIRST = 1;
    public static final int REPORT_MODE_SECOND = 2;

    public static boolean pendingFlag = false;
    /**
     * File under the so root dir holding a JSON object with optional report_null and
     * report_success records, each a reported_content plus reported_time pair.
     */
    public static final String REPORTED_FILE_NAME = "reported";
    public static final String REPORT_NULL_KEY = "report_null";
    public static final String REPORT_SUCCESS_KEY = "report_success";
    public static final String REPORTED_TIME_KEY = "reported_time";
    public static final String REPORTED_CONTENT_KEY = "reported_content";
    /**
     * Filled by getSoUrl on first computation and returned unchanged afterwards for the life of
     * the process.
     */
    public static String cachedSoUrl;
    /**
     * Chunk size in bytes for both unzip copying and MD5 reading.
     */
    public static final int BUFFER_SIZE = 8192;

    /**
     * A weak reference, so holding the callback here does not keep the DownloadUtil object from
     * being garbage collected; get() may return null.
     */
    public static WeakReference<DownloadUtil> callbackRef = new WeakReference<>(null);
    public static Set<String> pendingDirs = new HashSet<>();

    /**
     * Posts a local notification about the so update, but only when the so_notification_prompt
     * prop is nonzero; handleVersionConflict writes that prop, and the title and content, only
     * when the server sends notification_prompt == 1.
     */
    public static void showUpdateNotification(Context context) {
        int notificationPrompt = ShareFunc.getPropInt("so_notification_prompt", 0);
        if (notificationPrompt == 0) {
            return;
        }
        if (context == null) {
            return;
        }
        String titleU = ShareFunc.getPropStr("so_prompt_title", "");
        String contentU = ShareFunc.getPropStr("so_prompt_content", "");
        String channel = ShareFunc.getPropStr("channel_id");
        // Notification channels must exist before posting on Android 8.0 and later; the channel id
        // is also used as its visible name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtil.createChannel(context, channel, channel, NotificationManager.IMPORTANCE_DEFAULT);
        }
        // The icon is looked up by name among the app's own drawables; getIdentifier returns 0
        // when no such resource exists.
        NotificationUtil.showNotification(context, channel, titleU, contentU, context.getResources().getIdentifier("ic_dialog_info", "drawable", context.getPackageName()), System.currentTimeMillis());
    }

    /**
     * Same as unzipFileWithProgress with no progress callback.
     */
    public static boolean unzipFile(File srcFile, File targetDir) {
        return unzipFileWithProgress(srcFile, targetDir, null);
    }

    /**
     * Recreates the zip's directory tree under targetDir and returns true only after every file
     * entry has been written; a false result can leave already-extracted files on disk because
     * nothing is cleaned up.
     */
    public static boolean unzipFileWithProgress(File srcFile, File targetDir, ElapsedCallback callback) {
        boolean result = false;
        if (srcFile == null || !srcFile.exists() || (!targetDir.exists() && !targetDir.mkdirs())) {
            return false;
        }
        UniFixLog.debug(LOG_TAG, "unzipFilePurely -> srcFile: " + srcFile.getAbsolutePath() + "  ; targetDir: " + targetDir.getAbsolutePath());
        ZipFile zipFile = null;
        InputStream is = null;
        FileOutputStream os = null;
        try {
            zipFile = new ZipFile(srcFile);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String fullName = entry.getName();
                // Directory entries are skipped; their folders are created on demand when a file
                // inside them is written.
                if (fullName.endsWith(File.separator)) {
                    continue;
                }
                // Resolves the entry against targetDir canonically; an entry such as "../x.so"
                // lands outside it, and the whole extraction stops with false at that entry.
                if (!isInsideDir(targetDir, new File(targetDir, fullName))) {
                    UniFixLog.error(LOG_TAG, "unzipFilePurely -> entry outside targetDir: " + fullName);
                    return false;
                }
                String entryName;
                File outputRoot;
                // Splits the entry at its last '/', e.g. "lib/arm64-v8a/a.so" gives folder
                // targetDir/lib/arm64-v8a and file name "a.so"; a name with no slash after
                // position 0 is written straight into targetDir.
                int idx = fullName.lastIndexOf("/");
                if (idx > 0) {
                    entryName = fullName.substring(idx + 1);
                    String firstFullPath = fullName.substring(0, idx);
                    outputRoot = new File(targetDir, firstFullPath);
                    if (!outputRoot.exists() && !outputRoot.mkdirs()) {
                        return false;
                    }
                } else {
                    entryName = fullName;
                    outputRoot = targetDir;
                }
                is = zipFile.getInputStream(entry);
                os = new FileOutputStream(new File(outputRoot, entryName));
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                // Copies until read returns 0 or -1; the callback receives each chunk's byte count
                // so the caller can sum progress, and any error it throws is swallowed so progress
                // reporting cannot abort extraction.
                while ((read = is.read(buffer)) > 0) {
                    os.write(buffer, 0, read);
                    if (callback != null) {
                        try {
                            callback.onElapsed(read);
                        } catch (Throwable ignored) {
                        }
                    }
                }
                os.flush();
                // Each entry's streams are closed and nulled here so the finally block only closes
                // what an exception left open.
                is.close();
                is = null;
                os.close();
                os = null;
            }
            result = true;
            return result;
        } catch (Exception e) {
            if (UniFixLog.enabled) {
                e.printStackTrace();
            }
            UniFixLog.error(LOG_TAG, "unzipFilePurely -> e: " + e.getMessage());
            return false;
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Appends a separator to the canonical base so a sibling such as "/data/foobar" is not taken
     * as inside "/data/foo"; canonical paths also resolve ".." and symlinks before the prefix
     * test.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Checks the length first, which is cheap, and hashes only on a size match; the MD5 comparison
     * ignores case, and a null file, a negative size, an empty hash or any thrown error gives
     * false.
     */
    public static boolean verifyFileHash(File file, long expectedSize, String expectedMd5) {
        try {
            if (file == null || !file.exists() || expectedSize < 0 || TextUtils.isEmpty(expectedMd5)) {
                return false;
            }
            if (file.length() != expectedSize) {
                return false;
            }
            String actualMd5 = computeMd5(file);
            return actualMd5 != null && actualMd5.equalsIgnoreCase(expectedMd5);
        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
            UniFixErrorLogger.logError("verifyFileHash -> t: ", t, LOG_TAG);
            return false;
        }
    }

    /**
     * Same as verifyFilesMatchWithCallback with no callback.
     */
    public static boolean verifyFilesMatch(File targetDir, JSONArray files) {
        return verifyFilesMatchWithCallback(targetDir, files, null);
    }

    /**
     * Each array item must be an object with a non-empty name, a size of 0 or more (a missing size
     * defaults to -1 and fails) and an md5, and the named file under targetDir must match both.
     * Verification stops at the first failure. The callback fires once per verified file, and an
     * empty array returns true.
     */
    public static boolean verifyFilesMatchWithCallback(File targetDir, JSONArray files, TaskCallback callback) {
        try {
            if (targetDir == null || !targetDir.exists() || files == null) {
                return false;
            }
            for (int i = 0; i < files.length(); i++) {
                JSONObject fileObj = files.optJSONObject(i);
                if (fileObj == null) {
                    return false;
                }
                String name = fileObj.optString("name");
                long size = fileObj.optLong("size", -1);
                String md5 = fileObj.optString("md5");
                if (TextUtils.isEmpty(name) || size < 0 || TextUtils.isEmpty(md5)) {
                    return false;
                }
                File file = new File(targetDir, name);
                if (!verifyFileHash(file, size, md5)) {
                    return false;
                }
                if (callback != null) {
                    callback.onComplete();
                }
            }
            return true;
        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
            UniFixErrorLogger.logError("verifyFilesMatch -> t: ", t, LOG_TAG);
            return false;
        }
    }

    /**
     * Copies the success flags and the parse, download and handle start, end and duration values
     * from TimeStatistics into data; buildReportJson calls it only for status 9 reports.
     */
    public static void fillTimingStats(JSONObject data) throws JSONException {
        data.put("success", TimeStatistics.soUpdateSuccess);
        data.put("parse_success", TimeStatistics.parseSuccess);
        data.put("download_success", TimeStatistics.downloadSuccess);
        data.put("handle_success", TimeStatistics.handleSuccess);

        data.put("parse_start", TimeStatistics.soParseStartTime);
        data.put("parse_end", TimeStatistics.soParseEndTime);
        data.put("parse_time_consumed", TimeStatistics.getSoParseDuration());

        data.put("download_start", TimeStatistics.soDownloadStartTime);
        data.put("download_end", TimeStatistics.soDownloadEndTime);
        data.put("download_time_consumed", TimeStatistics.getSoDownloadDuration());

        data.put("handle_start", TimeStatistics.soHandleStartTime);
        data.put("handle_end", TimeStatistics.soHandleEndTime);
        data.put("handle_time_consumed", TimeStatistics.getSoHandleDuration());

        data.put("all_time_consumed", TimeStatistics.getSoTotalDuration());
    }

    /**
     * Best-effort removal of staging directories left by an interrupted extractSoAddition; plain
     * files are ignored, and listFiles returns null when the path is not a readable directory,
     * which ends the call quietly.
     */
    public static void cleanStaleSoAdditionStaging(File ufRootDir) {
        try {
            File[] children = ufRootDir.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                if (!child.isDirectory()) {
                    continue;
                }
                String name = child.getName();
                if (name.startsWith(SO_ADDITION_STAGING_PREFIX)) {
                    UniFixLog.info(LOG_TAG, "cleanStaleSoAdditionStaging -> delete: " + child.getAbsolutePath());
                    UniFixSoUtils.deleteFileTree(child, null);
                }
            }
        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
            UniFixErrorLogger.logError("cleanStaleSoAdditionStaging -> t: ", t, LOG_TAG);
        }
    }

    /**
     * Resets the props that mark an accepted so update; handleVersionConflict calls this first, so
     * an update accepted earlier does not linger when the new query rejects or fails.
     */
    public static void clearSoUpdateProps() {
        ShareFunc.setPropStr("so_update_current_ctrl", null);
        ShareFunc.setPropStr("so_update_content_tag", null);
        ShareFunc.setPropInt("so_update_installed_version", 0);
        ShareFunc.setPropStr("so_remaining_download_size", null);
        ShareFunc.setPropInt("is_so_fix_flag", 0);
    }

    /**
     * Drops the stored report_success record so the next status 3 report is not suppressed by
     * hasReported; a missing file or record makes this a no-op.
     */
    public static void clearSuccessReport(Context context) {
        try {
            File dir = UniFixSoUtils.getSoUfRootDir(context);
            File reportedFile = new File(dir, REPORTED_FILE_NAME);
            JSONObject data = FileProcessingUtils.readJsonObject(reportedFile);
            if (data == null || !data.has(REPORT_SUCCESS_KEY)) {
                return;
            }
            // In org.json, putting a null value removes the key instead of storing a JSON null.
            data.put(REPORT_SUCCESS_KEY, null);
            FileProcessingUtils.writeJsonObject(reportedFile, data);
            UniFixLog.debug(LOG_TAG, "clearSuccessReport -> do clear");
        } catch (Exception e) {
            if (UniFixLog.enabled) {
                e.printStackTrace();
            }
            ExceptionLogger.logException(e, new StringBuilder("clearSuccessReport Exception: "), LOG_TAG);
        }
    }

    /**
     * Packs two codes into one as major * 1000 + minor, e.g. (11, 7) gives 11007, the code used
     * for so_addition failures in handleVersionConflict.
     */
    public static int buildFailureCode(int major, int minor) {
        int code = major * 1000 + minor;
        UniFixLog.info(LOG_TAG, "failure code: " + code);
        return code;
    }

    /**
     * Assembles the report payload from ShareFunc props, install and data ids and the given codes;
     * sendSoReport passes -1 as launchCrashTime, and only status 9 gets the timing block.
     */
    public static JSONObject buildReportJson(Context context, int curStatus, int beforeSoCode,
                                             int afterSoCode, int baseVersionCode, String baseVersionName,
                                             int reason, int filterCode, long versionCode,
                                             String versionName, long launchCrashTime,
                                             int notUpdateReason) throws Exception {
        JSONObject reportObj = new JSONObject();
        reportObj.put("project", ShareFunc.getPropStr("project"));
        reportObj.put("appkey", ShareFunc.getPropStr("appkey"));
        reportObj.put("bundle_identifier", context.getPackageName());
        reportObj.put("base_version_code", baseVersionCode);
        reportObj.put("base_version_name", baseVersionName);
        reportObj.put("channel_id", ShareFunc.getPropStr("channel_id"));
        reportObj.put("so_version_code", beforeSoCode);
        reportObj.put("version_code", versionCode);
        reportObj.put("version_name", versionName);
        reportObj.put("target_so_version_code", afterSoCode);
        reportObj.put("device_id", ShareFunc.getPropStr("device_id"));
        reportObj.put("unifix_device_id", ShareFunc.getPropStr("unifix_device_id"));
        reportObj.put("brand", ShareFunc.getPropStr("brand"));
        reportObj.put("model", ShareFunc.getPropStr("model"));
        reportObj.put("system_level", ShareFunc.getPropStr("system_level"));
        reportObj.put("unifix_level", ShareFunc.getPropStr("unifix_level"));
        reportObj.put("unifix_status", curStatus);
        reportObj.put("so_fix_failure_type", reason);
        reportObj.put("update_filter_code", filterCode);

        // Exactly one of "ip" or "encrypted_ip" ends up in the payload: the plain value is used
        // only when encryption yields an empty result.
        String ip = ShareFunc.getPropStr("ip", "");
        String encryptedIp = CipherUtil.encrypt(ip);
        if (TextUtils.isEmpty(encryptedIp)) {
            reportObj.put("ip", ip);
        } else {
            reportObj.put("encrypted_ip", encryptedIp);
        }

        reportObj.put("transid", UniFixUtils.getTransid());
        // Wall-clock send time; the dedup logic blanks it together with ip, encrypted_ip and
        // transid before comparing.
        reportObj.put(UNIX_MILLI_KEY, System.currentTimeMillis());
        reportObj.put("install_id", DataInstallIdUtil.getInstallId(context));
        reportObj.put("data_id", DataInstallIdUtil.getDataId(context));
        reportObj.put("launch_crash_time", launchCrashTime);
        reportObj.put("current_device_id", UniFixUtils.getCurrentAndroidId());
        reportObj.put("net_type", ShareFunc.getPropInt("net_type", 1));
        reportObj.put("not_update_reason", notUpdateReason);

        if (curStatus == 9) {
            fillTimingStats(reportObj);
        }
        return reportObj;
    }

    /**
     * Maps to 999 only values that are unlisted and either at least 998 or at most 0; unlisted
     * values from 1 to 997 pass through. E.g. 6 stays 6, 998 stays 998, 0 and 1000 become 999.
     */
    public static int normalizeUnifixStatus(int status) {
        List<Integer> knownStatus = Arrays.asList(1, 2, 3, 4, 5, 9, 11, 12, 13, 14, 15, 16, 998);
        if (!knownStatus.contains(status) && (status >= 998 || status <= 0)) {
            return 999;
        }
        return status;
    }

    /**
     * Rebuilds any missing so_addition directory for each local version config that
     * listValidSoVerConfigs returns; a missing so root dir makes this a no-op.
     */
    public static void ensureSoAdditionDirsForValidVersions(Context context) {
        try {
            File soRootDir = UniFixSoUtils.getSoUfRootDir(context);
            if (soRootDir == null || !soRootDir.exists()) {
                return;
            }
            List<Map.Entry<String, JSONObject>> validItems = listValidSoVerConfigs(context);
            for (Map.Entry<String, JSONObject> item : validItems) {
                JSONObject config = item.getValue();
                if (config == null) {
                    continue;
                }
                ensureSoAdditionExtracted(soRootDir, config);
            }
        } catch (Throwable t) {
            UniFixErrorLogger.logError("ensureSoAdditionDirsForValidVersions -> t: ", t, LOG_TAG);
        }
    }

    /**
     * Nothing happens when the config has no so_addition_dir or that directory already exists.
     * Otherwise the archive is the stored so_addition_zip_path, or, if that file is absent,
     * so_addition.zip in the lib dir of the config's current_ctrl and current_abi. No file list is
     * passed, so the rebuilt contents are not hash-checked.
     */
    public static void ensureSoAdditionExtracted(File soRootDir, JSONObject config) {
        try {
            String destDirPath = config.optString("so_addition_dir", "");
            if (TextUtils.isEmpty(destDirPath)) {
                return;
            }
            File destDir = new File(destDirPath);
            if (destDir.exists()) {
                UniFixLog.debug(LOG_TAG, "ensureSoAdditionExtracted: dest already present: " + destDirPath);
                return;
            }

            File zipFile = null;
            String zipPath = config.optString("so_addition_zip_path", "");
            if (!TextUtils.isEmpty(zipPath)) {
                zipFile = new File(zipPath);
            }
            if (zipFile == null || !zipFile.exists()) {
                String ctrlDirName = config.optString("current_ctrl", "");
                String soAbi = config.optString("current_abi", "");
                if (!TextUtils.isEmpty(ctrlDirName) && !TextUtils.isEmpty(soAbi)) {
                    File soFixDir = new File(soRootDir, ctrlDirName);
                    File soLibDir = UniFixSoUtils.getSoLibDir(soFixDir, soAbi);
                    zipFile = new File(soLibDir, "so_addition.zip");
                }
            }

            // A null or missing zip makes extractSoAddition log and return false, which is only
            // logged here.
            if (!extractSoAddition(zipFile, destDir, null, null)) {
                UniFixLog.error(LOG_TAG, "ensureSoAdditionExtracted: rebuild so_addition failed, dest: " + destDirPath);
            }
        } catch (Throwable t) {
            UniFixErrorLogger.logError("ensureSoAdditionExtracted -> t: ", t, LOG_TAG);
        }
    }

    /**
     * Unpacks into a sibling staging directory, optionally verifies it, then renames it to
     * destDir, so destDir appears only after a complete, verified extraction. That is why an
     * existing destDir is trusted as finished.
     */
    public static boolean extractSoAddition(File zipFile, File destDir, JSONArray files, TaskCallback unzipCallback) {
        if (destDir == null) {
            return false;
        }

        try {
            File destParent = destDir.getParentFile();
            if (destParent != null) {
                // Clears leftovers of earlier interrupted runs in the same parent before anything
                // else.
                cleanStaleSoAdditionStaging(destParent);
            }

            // An existing destination returns true even when the zip is gone, and skips
            // verification.
            if (destDir.exists()) {
                UniFixLog.debug(LOG_TAG, "extractSoAddition -> dest already exists, skip unzip/verify: " + destDir.getAbsolutePath());
                return true;
            }

            if (zipFile == null || !zipFile.exists()) {
                UniFixLog.error(LOG_TAG, "extractSoAddition -> zip not exist");
                return false;
            }
            if (destParent == null) {
                return false;
            }

            // Staging lives in the same parent as destDir so the final renameTo stays within one
            // directory; File.renameTo cannot move across filesystems.
            File stagingDir = new File(destParent, "staging_" + destDir.getName());
            // A staging dir from a previous failed run is wiped so mkdirs below starts from empty.
            UniFixSoUtils.deleteFileTree(stagingDir, null);

            if (!destParent.exists() && !destParent.mkdirs()) {
                UniFixLog.error(LOG_TAG, "extractSoAddition -> mkdirs destParent failed");
                return false;
            }
            if (!stagingDir.mkdirs()) {
                UniFixLog.error(LOG_TAG, "extractSoAddition -> mkdirs staging failed");
                return false;
            }

            if (!ZipExtractor.extractFlat(zipFile, stagingDir, unzipCallback)) {
                UniFixLog.error(LOG_TAG, "extractSoAddition -> unzip failed");
                UniFixSoUtils.deleteFileTree(stagingDir, null);
                return false;
            }

            // files is null on the rebuild path from ensureSoAdditionExtracted, which skips
            // verification. Otherwise the same callback used for unzip progress also receives one
            // onComplete per verified file.
            if (files != null && !verifyFilesMatchWithCallback(stagingDir, files, unzipCallback)) {
                UniFixLog.error(LOG_TAG, "extractSoAddition -> verify staging files failed");
                UniFixSoUtils.deleteFileTree(stagingDir, null);
                return false;
            }

            // The rename publishes the directory; on failure staging is deleted so no partial copy
            // is left behind.
            if (!stagingDir.renameTo(destDir)) {
                UniFixLog.error(LOG_TAG, "extractSoAddition -> renameTo dest failed");
                UniFixSoUtils.deleteFileTree(stagingDir, null);
                return false;
            }
            UniFixLog.debug(LOG_TAG, "extractSoAddition -> success, dest: " + destDir.getAbsolutePath());
            return true;
        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
            UniFixErrorLogger.logError("extractSoAddition -> t: ", t, LOG_TAG);
            return false;
        }
    }

    /**
     * Returns the asset as text in the platform default charset, or "" on any failure such as a
     * missing asset; getSoUrl depends on that empty result not starting with "http".
     */
    public static String getAssetsFileContent(Context context, String assetName) {
        UniFixLog.info(LOG_TAG, "getAssetsFileContent");
        InputStream is = null;
        try {
            is = context.getAssets().open(assetName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            return new String(buffer);
        } catch (Exception e) {
            UniFixLog.warn(LOG_TAG, "getAssetsFileContent IOException: " + e.getMessage());
            return "";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    UniFixLog.warn(LOG_TAG, "" + e.getMessage());
                }
            }
        }
    }

    /**
     * Resolves the ABI in this order: cached prop, so config value, the only subdirectory of
     * so_fix_target_full_dir/lib, then getRealSupportedAbi. Any found value is cached in the
     * current_abi prop, and null is returned, uncached, when every source fails.
     */
    public static String getCurrentAbi(Context context) {
        UniFixLog.info(LOG_TAG, "getCurrentAbi");
        String currentAbi = ShareFunc.getPropStr("current_abi");
        if (currentAbi == null) {
            currentAbi = (String) getSoConfigInfoByKey(context, "current_abi");
            if (currentAbi == null) {
                String newApkDir = ShareFunc.getPropStr("so_fix_target_full_dir");
                UniFixLog.info(LOG_TAG, " newApkDir\uff1a" + newApkDir);
                File file = new File(newApkDir, "lib");
                String[] list = file.list();
                // Only a lib directory with exactly one ABI subfolder is taken; zero or several
                // fall through to the APK scan.
                if (file.exists() && list != null && list.length == 1) {
                    currentAbi = list[0];
                }
                if (currentAbi == null) {
                    currentAbi = getRealSupportedAbi(context);
                    UniFixLog.info(LOG_TAG, "realCurrentAbi: " + currentAbi);
                    if (currentAbi == null) {
                        return null;
                    }
                }
            }
        }
        ShareFunc.setPropStr("current_abi", currentAbi);
        UniFixLog.info(LOG_TAG, "currentAbi: " + currentAbi);
        return currentAbi;
    }

    /**
     * Uses the cached current_ctrl prop, else reads the so config. A missing config yields the
     * "no_so_fixed" sentinel that rollbackSoVersion treats as no current version. A config without
     * the key returns null, which is not cached.
     */
    public static String getCurrentCtrl(Context context) {
        UniFixLog.info(LOG_TAG, "getCurrentCtrl ->");

        String currentCtrl = ShareFunc.getPropStr("current_ctrl", "");
        if (TextUtils.isEmpty(currentCtrl)) {
            JSONObject configObj = getUniFixSoConfigContent(context);
            currentCtrl = configObj == null ? "no_so_fixed" : FileProcessingUtils.getStringValue(configObj, "current_ctrl");
            if (currentCtrl == null) {
                return null;
            }
            ShareFunc.setPropStr("current_ctrl", currentCtrl);
        }
        UniFixLog.info(LOG_TAG, "getCurrentCtrl ->  currentCtrl: " + currentCtrl);
        return currentCtrl;
    }

    /**
     * Sums each entry's zip_size, falling back to size when zip_size is 0 or missing, and halves
     * with integer division, e.g. 3 and 4 give 7 / 2 = 3. Any JSON error leaves the result at 0
     * because total is only copied after the loop finishes.
     */
    public static int getHalfSizeOfAllSo(JSONArray soList) {
        int size = 0;
        int total = 0;
        try {
            for (int i = 0; i < soList.length(); i++) {
                JSONObject startCtrlObj = soList.getJSONObject(i);

                int zipSize = startCtrlObj.optInt("zip_size");
                if (zipSize == 0) {
                    zipSize = startCtrlObj.getInt("size");
                }
                total += zipSize;
            }
            size = total;
        } catch (JSONException e) {
            e.printStackTrace();
            UniFixLog.error(LOG_TAG, "getHalfSizeOfAllSo JSONException\uff1a" + e.getMessage());
        }
        size = size / 2;
        UniFixLog.info(LOG_TAG, "getHalfSizeOfAllSo size\uff1a" + size);
        return size;
    }

    /**
     * Control tag stored as the last step of an accepted handleVersionConflict; null after
     * clearSoUpdateProps.
     */
    public static String getSoUpdateCurrentCtrl() {
        return ShareFunc.getPropStr("so_update_current_ctrl");
    }

    /**
     * Intersects the ABIs that have .so files in the installed APK with the configured "abis"
     * list, whose order sets preference. Null means no APK path, an unreadable APK, an empty list
     * or no overlap.
     */
    public static String getRealSupportedAbi(Context context) {
        String installApkPath = UniFixUtils.getInstallApkPath(context);
        if (TextUtils.isEmpty(installApkPath)) {
            return null;
        }

        File apkFile = new File(installApkPath);
        if (!apkFile.exists()) {
            return null;
        }

        HashSet<String> apkAbis = new HashSet<>();
        try {
            ZipFile zipFile = new ZipFile(apkFile);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry next = entries.nextElement();
                String name = next.getName();

                if (name.startsWith("lib/") && name.endsWith(".so")) {
                    int index = name.lastIndexOf("/");
                    // Takes the text between the first and last '/', e.g. "lib/arm64-v8a/libx.so"
                    // gives "arm64-v8a".
                    String abi = name.substring(name.indexOf("/") + 1, index);
                    apkAbis.add(abi);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // matchedAbis keeps config order, so its first element is the most preferred ABI the APK
        // actually ships.
        JSONArray supportedAbis = (JSONArray) getOtherConfigValue(context, "abis");
        UniFixLog.info(LOG_TAG, "supportedAbis " + supportedAbis);
        if (supportedAbis == null || supportedAbis.length() == 0 || apkAbis.size() == 0) {
            return null;
        }

        List<String> matchedAbis = new ArrayList<>(apkAbis.size());
        String firstSupportedAbi = "";
        for (int i = 0; i < supportedAbis.length(); i++) {
            try {
                String abi = supportedAbis.getString(i);
                if (i == 0) {
                    firstSupportedAbi = abi;
                }

                if (apkAbis.contains(abi)) {
                    matchedAbis.add(abi);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        UniFixLog.info(LOG_TAG, "firstSupportedAbi: " + firstSupportedAbi);
        if (TextUtils.isEmpty(firstSupportedAbi) || matchedAbis.size() == 0) {
            return null;
        }

        String currentAbi = null;
        String firstMatchedAbi = matchedAbis.get(0);
        // When the top preference is an x86 ABI, the ABI of the app's native library dir decides:
        // arm64 there picks arm64-v8a if shipped, otherwise 32-bit arm picks armeabi-v7a if
        // shipped, otherwise the first match is used. E.g. config [x86_64, x86, armeabi-v7a], all
        // shipped, library dir "arm" gives armeabi-v7a.
        if (firstSupportedAbi.contains("x86")) {
            String useAbi = UniFixUtils.getUseAbiFromNativeLibraryDir((Activity) context);
            if (useAbi.contains("arm64") && matchedAbis.contains("arm64-v8a")) {
                currentAbi = "arm64-v8a";
            } else if (!useAbi.contains("arm") || !matchedAbis.contains("armeabi-v7a")) {
                // an x86_64 first match on a 32-bit x86 library dir only falls back to "x86"
                if (useAbi.contains("x86") && "x86_64".equals(firstMatchedAbi) && !useAbi.contains("x86_64")) {
                    if (matchedAbis.contains("x86")) {
                        currentAbi = "x86";
                    }
                } else {
                    currentAbi = firstMatchedAbi;
                }
            } else {
                currentAbi = "armeabi-v7a";
            }
        } else {
            currentAbi = firstMatchedAbi;
        }

        UniFixLog.info(LOG_TAG, "realSupAbi: " + currentAbi);
        return currentAbi;
    }

    /**
     * Appends "/report" to the so endpoint; a null context returns null before any URL is built.
     */
    public static String getSoReportUrl(Context context) {
        UniFixLog.info(LOG_TAG, "getSoReportUrl");
        if (context == null) {
            return null;
        }

        String soReportUrl = getSoUrl(context) + "/report";
        UniFixLog.info(LOG_TAG, "so report url: " + soReportUrl);
        return soReportUrl;
    }

    /**
     * Builds the so endpoint from one of two fixed bases chosen by EbChecker.ebEnabled plus the
     * UNIFIX_PROJECT metadata value. A "unifix_debug_info" asset whose text starts with "http"
     * replaces the host. The result is cached, so a later change of ebEnabled has no effect in
     * this process.
     */
    public static String getSoUrl(Context context) {
        if (!TextUtils.isEmpty(cachedSoUrl)) {
            return cachedSoUrl;
        }
        UniFixLog.info(LOG_TAG, "getSoUrl");
        if (context == null) {
            return null;
        }

        String projectName = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_PROJECT");
        String soUrl = (EbChecker.ebEnabled ? "https://patch-eb.example/api/v2/project/" : "https://patch.example/api/v2/project/")
                + projectName + "/so";

        String assetsFileContent = getAssetsFileContent(context, "unifix_debug_info");
        if (assetsFileContent.startsWith("http")) {
            soUrl = assetsFileContent + "/api/v2/project/" + projectName + "/so";
        }

        cachedSoUrl = soUrl;
        UniFixLog.info(LOG_TAG, "so url: " + soUrl);
        return soUrl;
    }

    /**
     * Static synchronized methods lock the class object, pairing with setSoFixEnabled; direct
     * reads of the public field do not take that lock.
     */
    public static synchronized boolean getSoFixEnabled() {
        return soFixEnabled;
    }

    /**
     * Sums declared uncompressed sizes of file entries, using the compressed size (or 0) when an
     * entry's size is unknown (-1). A missing file gives 0, and any error opening or reading the
     * zip falls back to the archive's on-disk length.
     */
    public static long getZipUncompressedSize(File zipFile) {
        if (zipFile == null || !zipFile.exists()) {
            return 0L;
        }

        long totalSize = 0L;
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                long size = entry.getSize();
                if (size < 0L) {
                    size = Math.max(entry.getCompressedSize(), 0L);
                }
                totalSize += size;
            }
            return totalSize;
        } catch (Throwable t) {
            return zipFile.length();
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Handles a server target below the current version. The current ctrl dir and every valid
     * local version above the target get so_fix_version_need_go_back = 1 and so_fix_flag = 0 in
     * their config files. Versions at or below the target keep their Unity sp cache and
     * so_addition dir. E.g. current 12, target 10, local 9, 11 and 12: 11 and 12 are marked, 9 is
     * kept. It always returns -1.
     */
    public static int rollbackSoVersion(Context context, int newSoCode, int oldSoCode) {
        UniFixLog.debug(LOG_TAG, "go back: target v" + newSoCode + " < current v" + oldSoCode);

        File soRootDir = UniFixSoUtils.getSoUfRootDir(context);
        Map<String, Object> backFlags = new HashMap<>();
        backFlags.put("so_fix_version_need_go_back", 1);
        backFlags.put("so_fix_flag", 0);

        String currentCtrlDirName = getCurrentCtrl(context);
        // Empty or the "no_so_fixed" sentinel means there is no installed patch dir to mark.
        if (!TextUtils.isEmpty(currentCtrlDirName) && !"no_so_fixed".equals(currentCtrlDirName)) {
            File currentDir = new File(FileProcessingUtils.buildFile(soRootDir.getAbsolutePath(), currentCtrlDirName), "unifixSoConfig.info");
            if (currentDir.exists()) {
                boolean updated = UniFixSoUtils.updateSoConfigInfoMulti(currentDir, backFlags);
                UniFixLog.debug(LOG_TAG, "go back: marked current dir " + currentCtrlDirName + " ; updateUniFixSoConfigInfo: " + updated);
            } else {
                UniFixLog.error(LOG_TAG, "go back: current config file missing: " + currentDir.getAbsolutePath());
            }
        } else {
            UniFixLog.debug(LOG_TAG, "go back: no current so ctrl (" + currentCtrlDirName + "), skip marking current dir only");
        }

        boolean hasRetainableVersion = false;
        List<Map.Entry<String, JSONObject>> validItems = listValidSoVerConfigs(context);
        for (Map.Entry<String, JSONObject> item : validItems) {
            try {
                // A missing or non-integer version code throws here and is caught per item, so one
                // bad config does not stop the rest.
                int v = item.getValue().getInt("so_version_code");
                if (v > newSoCode) {
                    File writeDir = new File(soRootDir, item.getKey());
                    File configFile = new File(writeDir, "unifixSoConfig.info");
                    boolean updated = UniFixSoUtils.updateSoConfigInfoMulti(configFile, backFlags);
                    UniFixLog.debug(LOG_TAG, "go back: marked withdrawn dir " + item.getKey() + " (v" + v + " > target v" + newSoCode + ") ; updateUniFixSoConfigInfo: " + updated);
                } else {
                    hasRetainableVersion = true;
                    UniFixSoUtils.ensureUnitySpFilesCache(context, soRootDir, item.getKey());
                    ensureSoAdditionExtracted(soRootDir, item.getValue());
                }
            } catch (Throwable t) {
                UniFixLog.error(LOG_TAG, "go back: bad version code for dir " + item.getKey() + ": " + t);
            }
        }

        if (!hasRetainableVersion) {
            UniFixLog.debug(LOG_TAG, "go back: no local version <= target, will fall back to base SO next launch");
        }
        return -1;
    }

    /**
     * Queries the server and returns its forced_installation value when the update is accepted, or
     * -1 on any rejection, rollback or error. The checks run in order: response code, target
     * version, allow flag, so list, ignore list, crash ban, user dismissal, sizes, Unity files and
     * so_addition. Each rejection returns before the update props are written.
     */
    public static int handleVersionConflict(Context context, String getSoInfoUrl, int currentSoVersionCode,
                                            int baseVersionCode, int currentAppVersionCode, int currentAppBuildVersion) {
        UniFixLog.info(LOG_TAG, "handleVersionConflict");
        // Earlier update props are cleared before querying so every -1 path below leaves none of
        // them set.
        clearSoUpdateProps();
        ShareFunc.setPropInt("for_so_fix_version", currentAppVersionCode);
        String updateSo = querySoUpdateInfo(context, getSoInfoUrl, currentSoVersionCode, baseVersionCode, currentAppVersionCode);

        if (!TextUtils.isEmpty(updateSo) && !"-1".equals(updateSo)) {
            try {
                JSONObject updateJson = new JSONObject(updateSo);
                if (UniFixLog.enabled) {
                    try {
                        UniFixLog.debugLong(LOG_TAG, "update so response: " + updateJson.toString(4));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                int code = updateJson.getInt("code");
                if (code != 200) {
                    UniFixLog.warn(LOG_TAG, "code != 200, 获取so更新配置失败！");
                    return -1;
                }

                if (!updateJson.has("data")) {
                    return -1;
                }

                JSONObject updateData = updateJson.getJSONObject("data");
                int newSoVersionCode = updateData.getInt("target_so_version_code");
                // A target of 0 means use the current app version code.
                if (newSoVersionCode == 0) {
                    newSoVersionCode = currentAppVersionCode;
                }

                if (newSoVersionCode <= 0) {
                    UniFixLog.warn(LOG_TAG, "invalid target SO version, skip version decision");
                    return -1;
                }

                if (newSoVersionCode < currentSoVersionCode) {
                    return rollbackSoVersion(context, newSoVersionCode, currentSoVersionCode);
                }
                if (newSoVersionCode == currentSoVersionCode) {
                    UniFixLog.debug(LOG_TAG, "same version");
                    return -1;
                }

                if (updateData.getInt("allow_unifix") == 0) {
                    UniFixLog.debug(LOG_TAG, "allow_unifix == 0, skip so fix");
                    return -1;
                }

                JSONArray soList = updateData.optJSONArray("so_list");
                if (soList == null || soList.length() == 0) {
                    UniFixLog.warn(LOG_TAG, "so_list missing or empty, skip so fix");
                    return -1;
                }

                JSONObject unitySpFiles = updateData.optJSONObject("unity_sp_files");
                JSONObject soAdditionObj = updateData.optJSONObject("so_addition");
                String tag = SoHashUtil.buildSoFixHash(soList, unitySpFiles, soAdditionObj);
                String soCtrl = SoHashUtil.buildSoVersionTag(currentAppBuildVersion, currentAppVersionCode, newSoVersionCode, tag);
                // The ignore check keys on both the version and the content hash, so a republished
                // version with different content is not skipped.
                if (VersionInfoStore.shouldIgnoreSoVersion(context, newSoVersionCode, tag)) {
                    UniFixLog.debug(LOG_TAG, newSoVersionCode + " is ignored, skip so fix");
                    return -1;
                }

                if (soCtrl == null) {
                    UniFixLog.error(LOG_TAG, "so content identity unavailable, skip so fix");
                    return -1;
                }

                // The crash ban is reported as status 8 with notUpdateReason 3 before skipping.
                if (LaunchCrashInfo.isSoLaunchCrashBanned(context, soCtrl)) {
                    UniFixLog.debug(LOG_TAG, "crash over 3 times");
                    reportSoStatusAsync(context, 8, ShareFunc.getPropInt("current_so_version", 0), newSoVersionCode, -1, -1, 3);
                    return -1;
                }

                int forcedInstallation = updateData.getInt("forced_installation");
                int unforcePromptUpdate = updateData.optInt("unforce_prompt_update", 1);

                // A non-forced, prompted update whose version matches the stored forgotten version
                // is skipped and reported as status 8 with notUpdateReason 4, unless
                // isSilentUpdateWifi holds.
                if (forcedInstallation == 0 && unforcePromptUpdate == 1) {
                    Object forgetSoVer = getOtherConfigValue(context, "forget_current_so_fix_version_code");
                    if (forgetSoVer != null && ((Integer) forgetSoVer).intValue() == newSoVersionCode) {
                        boolean silentUpdateWifi = isSilentUpdateWifi(updateData);
                        UniFixLog.debug(LOG_TAG, "ignore update, silentUpdateWifi: " + silentUpdateWifi);
                        if (!silentUpdateWifi) {
                            int currentSoVersion = ShareFunc.getPropInt("current_so_version", 0);
                            reportSoStatusAsync(context, 8, currentSoVersion, newSoVersionCode, -1, -1, 4);
                            return -1;
                        }
                    }
                }

                // The download size is resolved as zip_download_size, else download_size, else
                // half the so total; 0 from all three aborts. zipDownloadSize keeps only the first
                // value for the checks below.
                int fileSize = updateData.optInt("zip_download_size");
                long zipDownloadSize = fileSize;
                if (fileSize == 0) {
                    fileSize = updateData.optInt("download_size");
                }
                int halfSizeOfAllSo = getHalfSizeOfAllSo(soList);
                if (fileSize == 0) {
                    fileSize = halfSizeOfAllSo;
                }
                UniFixLog.info(LOG_TAG, "halfSizeOfAllSo: " + fileSize);
                if (fileSize == 0) {
                    return -1;
                }

                Boolean isUnityProject = UnityTools.isUnityProject(context);
                // A null result means the project type could not be determined; a Unity project
                // without unity_sp_files is also rejected.
                if (isUnityProject == null || (isUnityProject && unitySpFiles == null)) {
                    UniFixLog.error(LOG_TAG, "failed to check project; or spFilesUrl is invalid");
                    return -1;
                }
                if (unitySpFiles != null) {
                    long unitySpDownloadSize = unitySpFiles.optLong("size");
                    // When zip_download_size equals the sp files size, the half-so estimate is
                    // added, e.g. zip 500, sp 500, half 2000 gives 2500.
                    if (zipDownloadSize != 0 && zipDownloadSize == unitySpDownloadSize) {
                        fileSize += halfSizeOfAllSo;
                    }
                }
                // A malformed so_addition, or no external files dir to place it in, aborts with
                // status 4 and failure code 11007 and clears the stored so_addition props.
                if (soAdditionObj != null) {
                    if (!isSoAdditionValid(soAdditionObj)) {
                        UniFixLog.error(LOG_TAG, "so_addition invalid structure, abort so fix");
                        ShareFunc.setPropStr("so_addition", null);
                        reportSoStatusAsync(context, 4, currentSoVersionCode, newSoVersionCode, buildFailureCode(11, 7), -1, -1);
                        return -1;
                    }
                    ShareFunc.setPropStr("so_addition", soAdditionObj.toString());
                    File soAdditionExternalDir = context.getExternalFilesDir(null);
                    if (soAdditionExternalDir == null) {
                        UniFixLog.error(LOG_TAG, "so_addition external dir unavailable, abort so fix");
                        ShareFunc.setPropStr("so_addition", null);
                        ShareFunc.setPropStr("so_addition_dir", null);
                        reportSoStatusAsync(context, 4, currentSoVersionCode, newSoVersionCode, buildFailureCode(11, 7), -1, -1);
                        return -1;
                    }
                    // The dir value already passed isSafeRelativePath in isSoAdditionValid before
                    // it is joined onto the external files dir.
                    File soAdditionDir = new File(soAdditionExternalDir, soAdditionObj.optString("dir"));
                    ShareFunc.setPropStr("so_addition_dir", soAdditionDir.getAbsolutePath());
                    // The addition's zip_size is added only when the server gave no combined zip
                    // size.
                    if (zipDownloadSize == 0) {
                        fileSize += soAdditionObj.optInt("zip_size");
                    }
                } else {
                    ShareFunc.setPropStr("so_addition", null);
                    ShareFunc.setPropStr("so_addition_dir", null);
                }

                // The so total is stored as half times two, so an odd sum loses 1.
                // half_size_of_all_so actually receives the resolved download size.
                ShareFunc.setPropInt("size_of_all_so", halfSizeOfAllSo * 2);
                ShareFunc.setPropInt("half_size_of_all_so", fileSize);
                // getBoolean, getInt and getString throw on missing keys, sending control to the
                // catch with -1 while props written before the throw stay set.
                ShareFunc.setPropStr("apk_exist", String.valueOf(updateData.getBoolean("apk_exist")));
                ShareFunc.setPropStr("compatible", String.valueOf(updateData.getBoolean("compatible")));
                ShareFunc.setPropStr("so_fix_config", updateSo);
                ShareFunc.setPropInt("new_so_version_code", newSoVersionCode);
                ShareFunc.setPropStr("new_so_version_name", updateData.getString("target_so_version_name"));
                ShareFunc.setPropInt("so_forced_wifi", updateData.getInt("forced_wifi"));
                ShareFunc.setPropInt("so_unforced_wifi", updateData.getInt("unforced_wifi"));
                ShareFunc.setPropInt("so_prompt_network", updateData.getInt("prompt_network"));
                ShareFunc.setPropInt("so_prompt_after", updateData.getInt("prompt_after"));
                ShareFunc.setPropInt("so_network_limitation", updateData.getInt("network_limitation"));
                ShareFunc.setPropInt("so_fault_tolerance", updateData.getInt("fault_tolerance"));
                ShareFunc.setPropInt("so_unforce_prompt_update", unforcePromptUpdate);
                ShareFunc.setPropStr("engine_version", updateData.optString("engine_version"));
                ShareFunc.setPropInt("force_update_ready_action", updateData.optInt("force_update_ready_action"));
                if (unitySpFiles != null) {
                    ShareFunc.setPropStr("so_unity_sp_files", unitySpFiles.toString());
                }

                int notificationPrompt = updateData.getInt("notification_prompt");
                // Prompt props are written only when the value is 1; otherwise whatever was stored
                // before is left unchanged.
                if (notificationPrompt == 1) {
                    ShareFunc.setPropInt("so_notification_prompt", updateData.getInt("notification_prompt"));
                    ShareFunc.setPropStr("so_prompt_title", updateData.getString("prompt_title"));
                    ShareFunc.setPropStr("so_prompt_content", updateData.getString("prompt_content"));
                }

                ShareFunc.setPropInt("target_so_version_code", newSoVersionCode);
                int soDownloadBehavior = updateData.optInt("download_behavior");
                ShareFunc.setPropInt("so_download_behavior", soDownloadBehavior);

                String bgImageUrl = updateData.optString("background_image_download_address");
                DynamicBgImageUtil.soBgUrl = bgImageUrl;

                // Stored as text; clearSoUpdateProps resets it to null.
                long zipRemainingDownloadSize = DownloadSizeChecker.getZipRemainingDownloadSize(context, soCtrl, soList, unitySpFiles, soAdditionObj, fileSize);
                UniFixLog.debug(LOG_TAG, "soRemainingDownloadSize: " + zipRemainingDownloadSize);
                ShareFunc.setPropStr("so_remaining_download_size", String.valueOf(zipRemainingDownloadSize));
                ShareFunc.setPropInt("so_with_pcdn", updateData.optInt("with_pcdn"));
                ShareFunc.setPropStr("so_update_extra", updateData.optString("custom_field", ""));
                // The content tag, installed version and control tag are written last; the control
                // tag is what getSoUpdateCurrentCtrl returns.
                ShareFunc.setPropStr("so_update_content_tag", tag);
                ShareFunc.setPropInt("so_update_installed_version", currentAppBuildVersion);
                ShareFunc.setPropStr("so_update_current_ctrl", soCtrl);
                return forcedInstallation;
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionLogger.logException(e, new StringBuilder("handleVersionConflict JSONException: "), LOG_TAG);
                return -1;
            }
        } else {
            UniFixLog.warn(LOG_TAG, "updateSo == null or -1");
            return -1;
        }
    }

    /**
     * Only status 0 and 3 reports are deduplicated. A normalized copy, with ip, encrypted_ip,
     * transid and timestamp blanked, and net_type set to -1 for status 3, is compared by string
     * form against the record recordReport stored. Both sides add the blanked keys the same way,
     * so they stay comparable.
     */
    public static boolean hasReported(Context context, int currentStatus, JSONObject reportObj) {
        if (currentStatus != 0 && currentStatus != 3) {
            return false;
        }
        try {
            File soRootDir = UniFixSoUtils.getSoUfRootDir(context);
            File reportedFile = new File(soRootDir, REPORTED_FILE_NAME);
            JSONObject reportedObj = FileProcessingUtils.readJsonObject(reportedFile);
            if (reportedObj == null) {
                return false;
            }

            JSONObject reportObjCopy = new JSONObject(reportObj.toString());
            reportObjCopy.put("ip", "");
            reportObjCopy.put("encrypted_ip", "");
            reportObjCopy.put("transid", "");
            reportObjCopy.put(UNIX_MILLI_KEY, 0);
            if (currentStatus == 0) {
                JSONObject reportNullObj = reportedObj.optJSONObject(REPORT_NULL_KEY);
                if (reportNullObj != null) {
                    // getJSONObject throws when the stored record lacks its content; the catch
                    // then returns false, so the report is sent.
                    JSONObject reportedContent = reportNullObj.getJSONObject(REPORTED_CONTENT_KEY);
                    if (reportObjCopy.toString().equals(reportedContent.toString())) {
                        UniFixLog.info(LOG_TAG, "same so report");
                        return true;
                    }
                }
            } else if (currentStatus == 3) {
                reportObjCopy.put("net_type", -1);
                JSONObject reportSuccessObj = reportedObj.optJSONObject(REPORT_SUCCESS_KEY);
                if (reportSuccessObj != null) {
                    JSONObject reportedContent = reportSuccessObj.getJSONObject(REPORTED_CONTENT_KEY);
                    if (reportObjCopy.toString().equals(reportedContent.toString())) {
                        UniFixLog.info(LOG_TAG, "same so report");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            if (UniFixLog.enabled) {
                e.printStackTrace();
            }
            ExceptionLogger.logException(e, new StringBuilder("hasReported Exception: "), LOG_TAG);
        }
        return false;
    }

    public static boolean getPendingFlag() {
        return pendingFlag;
    }

    /**
     * True only when the net_type prop is 0 and forced_wifi, prompt_after and notification_prompt
     * are all 0 or absent in the server data.
     */
    public static boolean isSilentUpdateWifi(JSONObject systemSoJSONObject) {
        int propInt = ShareFunc.getPropInt("net_type", 1);
        return propInt == 0 && systemSoJSONObject.optInt("forced_wifi") == 0 && systemSoJSONObject.optInt("prompt_after") == 0 && systemSoJSONObject.optInt("notification_prompt") == 0;
    }

    /**
     * Splits on both '/' and '\' with limit -1 so empty trailing parts are kept. Any empty, "." or
     * ".." segment rejects the path, e.g. "a/b" passes while "/a", "a//b", "a/" and "../a" fail.
     */
    public static boolean isSafeRelativePath(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        String[] parts = path.split("[/\\\\]", -1);
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only a structure check: dir must pass isSafeRelativePath, the zip address, md5 and a
     * positive zip_size must exist, and each file needs a name, an md5 and a "size" key of any
     * value. Actual hashes and non-negative sizes are checked later by verifyFilesMatch.
     */
    public static boolean isSoAdditionValid(JSONObject soAddition) {
        if (soAddition == null) {
            return false;
        }
        try {
            String dir = soAddition.optString("dir");
            String zipAddress = soAddition.optString("zip_address");
            String zipMd5 = soAddition.optString("zip_md5");
            long zipSize = soAddition.optLong("zip_size", 0);
            JSONArray files = soAddition.optJSONArray("files");
            if (!isSafeRelativePath(dir)) {
                UniFixLog.error(LOG_TAG, "isSoAdditionValid -> illegal dir: " + dir);
                return false;
            }
            if (TextUtils.isEmpty(zipAddress) || TextUtils.isEmpty(zipMd5) || zipSize <= 0 || files == null || files.length() == 0) {
                return false;
            }
            for (int i = 0; i < files.length(); i++) {
                JSONObject fileObj = files.optJSONObject(i);
                if (fileObj == null) {
                    return false;
                }
                String name = fileObj.optString("name");
                if (TextUtils.isEmpty(name) || !fileObj.has("size") || TextUtils.isEmpty(fileObj.optString("md5"))) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
            UniFixErrorLogger.logError("isSoAdditionValid -> t: ", t, LOG_TAG);
            return false;
        }
    }

    /**
     * Hashes the file in 8 KiB chunks and returns 32 lowercase hex characters; I/O errors
     * propagate to the caller.
     */
    public static String computeMd5(File file) throws Throwable {
        try (FileInputStream stream = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }

            byte[] hashBytes = digest.digest();
            StringBuilder result = new StringBuilder(32);

            for (byte hashByte : hashBytes) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // giving a zero-padded pair, e.g. 0x0a becomes "10a" and then "0a".
                result.append(Integer.toString((hashByte & 0xff) + 0x100, 16).substring(1));
            }

            return result.toString();
        }
    }

    /**
     * Posts device and version data to the update endpoint and returns the raw response, which
     * callers treat as a failure when it is empty or "-1". handleVersionConflict passes its app
     * version code as currentAppBuildVersion, which is sent as version_code.
     */
    public static String querySoUpdateInfo(Context context, String getSoInfoUrl, int currentSoVersionCode,
                                           int baseVersionCode, int currentAppBuildVersion) {
        UniFixLog.info(LOG_TAG, "queryUpdateSo  getSoInfoUrl: " + getSoInfoUrl);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("project", ShareFunc.getPropStr("project"));
            jsonObject.put("appkey", ShareFunc.getPropStr("appkey"));
            jsonObject.put("bundle_identifier", context.getPackageName());
            jsonObject.put("base_version_code", baseVersionCode);
            jsonObject.put("version_code", currentAppBuildVersion);
            jsonObject.put("so_version_code", currentSoVersionCode);
            // getCurrentAbi may return null, and org.json then leaves "platform" out of the
            // request.
            jsonObject.put("platform", getCurrentAbi(context));
            jsonObject.put("device_id", ShareFunc.getPropStr("device_id"));
            jsonObject.put("unifix_device_id", ShareFunc.getPropStr("unifix_device_id"));
            jsonObject.put("net_type", ShareFunc.getPropInt("net_type", 1));
            jsonObject.put("channel_id", ShareFunc.getPropStr("channel_id"));
            jsonObject.put("brand", ShareFunc.getPropStr("brand"));
            jsonObject.put("model", UniFixUtils.getSystemModel());
            jsonObject.put("system_level", ShareFunc.getPropStr("system_level"));
            jsonObject.put("app_channel", SdkMgr.getInst().getAppChannel());
            jsonObject.put("resource_characteristics", ShareFunc.getPropStr("resource_characteristics", ""));

            String ip = ShareFunc.getPropStr("ip", "");
            String encryptedIp = CipherUtil.encrypt(ip);
            if (TextUtils.isEmpty(encryptedIp)) {
                jsonObject.put("ip", ip);
            } else {
                jsonObject.put("encrypted_ip", encryptedIp);
            }

            if (EbChecker.ebEnabled) {
                jsonObject.put("eb", true);
            }
            // The indented form is built only for the log; the request body uses the compact
            // string.
            String paramLog = jsonObject.toString();
            if (UniFixLog.enabled) {
                try {
                    paramLog = jsonObject.toString(4);
                } catch (Exception ignored) {
                }
            }
            UniFixLog.info(LOG_TAG, "so update query params: " + paramLog);

            return HttpUtils.sendPostData(getSoInfoUrl, jsonObject.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
            UniFixLog.error(LOG_TAG, "queryUpdateSo Exception\uff1a" + e.getMessage());
            return null;
        }
    }

    /**
     * Saves the normalized report only when the server answered with code 200, so a failed send is
     * retried next time. It replaces any earlier record for that status. The normalization must
     * match hasReported exactly, or deduplication stops matching.
     */
    public static void recordReport(String updateSoInfo, Context context, int currentStatus, JSONObject reportedData) {
        try {
            if (currentStatus != 0 && currentStatus != 3) {
                return;
            }
            if (TextUtils.isEmpty(updateSoInfo) || "-1".equals(updateSoInfo)) {
                return;
            }
            JSONObject soResultObject = new JSONObject(updateSoInfo);
            if (soResultObject.optInt("code") != 200) {
                return;
            }

            JSONObject reportObjCopy = new JSONObject(reportedData.toString());
            reportObjCopy.put("ip", "");
            reportObjCopy.put("encrypted_ip", "");
            reportObjCopy.put("transid", "");
            reportObjCopy.put(UNIX_MILLI_KEY, 0);
            File soRootDir = UniFixSoUtils.getSoUfRootDir(context);
            File reportedFile = new File(soRootDir, REPORTED_FILE_NAME);
            JSONObject reportedObj = FileProcessingUtils.readJsonObject(reportedFile);
            if (reportedObj == null) {
                reportedObj = new JSONObject();
            }

            if (currentStatus == 0) {
                JSONObject reportNullObj = new JSONObject();
                reportNullObj.put(REPORTED_CONTENT_KEY, reportObjCopy);
                reportNullObj.put(REPORTED_TIME_KEY, System.currentTimeMillis());
                reportedObj.put(REPORT_NULL_KEY, reportNullObj);
            } else if (currentStatus == 3) {
                reportObjCopy.put("net_type", -1);
                JSONObject reportSuccessObj = new JSONObject();
                reportSuccessObj.put(REPORTED_CONTENT_KEY, reportObjCopy);
                reportSuccessObj.put(REPORTED_TIME_KEY, System.currentTimeMillis());
                reportedObj.put(REPORT_SUCCESS_KEY, reportSuccessObj);
            }
            FileProcessingUtils.writeJsonObject(reportedFile, reportedObj);
        } catch (Exception e) {
            if (UniFixLog.enabled) {
                e.printStackTrace();
            }
            ExceptionLogger.logException(e, new StringBuilder("recordReport Exception: "), LOG_TAG);
        }
    }

    /**
     * Gathers the report URL and the app version code and name; any throwable is logged so a
     * background report thread does not die.
     */
    public static void reportSoEvent(Context context, int currentStatus, int beforeSoCode, int afterSoCode, int reason, int filterCode, int notUpdateReason) {
        try {
            String getSoReportUrl = getSoReportUrl(context);
            int appVersionCode = UniFixUtils.getAppVersionCode(context);
            String appVersionName = UniFixUtils.getAppVersionName(context);
            sendSoReport(context, getSoReportUrl, currentStatus, beforeSoCode, afterSoCode, appVersionCode, appVersionName, reason, filterCode, notUpdateReason);
        } catch (Throwable t) {
            UniFixErrorLogger.logError("report -> t: ", t, LOG_TAG);
        }
    }

    /**
     * Silently drops the report when the URL, the version_code prop or the version_name prop is
     * missing. Status 0 and 3 reports already on record are skipped.
     */
    public static void sendSoReport(Context context, String getSoReportUrl, int currentStatus, int beforeSoCode, int afterSoCode, int baseVersionCode, String baseVersionName, int reason, int filterCode, int notUpdateReason) {
        int versionCode = ShareFunc.getPropInt("version_code", 0);
        String versionName = ShareFunc.getPropStr("version_name");
        UniFixLog.info(LOG_TAG, "report oldSoVersion: " + beforeSoCode + " newSoVersion: " + afterSoCode + " baseVersionName: " + baseVersionName + " versionCode:" + versionCode);

        if (TextUtils.isEmpty(getSoReportUrl) || versionCode == 0 || TextUtils.isEmpty(versionName)) {
            return;
        }

        try {
            JSONObject reportObj = buildReportJson(context, currentStatus, beforeSoCode, afterSoCode, baseVersionCode, baseVersionName, reason, filterCode, versionCode, versionName, -1, notUpdateReason);

            String reportLog = reportObj.toString();
            if (UniFixLog.enabled) {
                try {
                    reportLog = reportObj.toString(4);
                } catch (Exception ignored) {
                }
            }
            UniFixLog.info(LOG_TAG, "so report: " + reportLog);

            boolean readyToReport = true;
            if (currentStatus == 0 || currentStatus == 3) {
                UniFixLog.info(LOG_TAG, "unifixStatus: " + currentStatus + " thread: " + Thread.currentThread().getName());
                if (hasReported(context, currentStatus, reportObj)) {
                    readyToReport = false;
                }
            }
            UniFixLog.info(LOG_TAG, "readyToReport: " + readyToReport);
            if (readyToReport) {
                String reportJson = reportObj.toString();
                // For status 9, TimeConsumedRetry.prepare runs before the post and markDone only
                // after a non-empty, non "-1" result; other statuses record success through
                // recordReport.
                if (currentStatus == 9) {
                    File prepareSoRetry = TimeConsumedRetry.prepare(context, getSoReportUrl, reportJson, TimeStatistics.getSoStatus());
                    String result = HttpUtils.sendPostData(getSoReportUrl, reportJson, null);
                    UniFixLog.debug(LOG_TAG, "so report result: " + result);
                    if (!TextUtils.isEmpty(result) && !"-1".equals(result)) {
                        TimeConsumedRetry.markDone(prepareSoRetry);
                    }
                } else {
                    String result = HttpUtils.sendPostData(getSoReportUrl, reportJson, null);
                    UniFixLog.debug(LOG_TAG, "so report result: " + result);
                    recordReport(result, context, currentStatus, reportObj);
                }
            }
        } catch (Exception e) {
            UniFixLog.error(LOG_TAG, "report Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same as reportSoStatusAsync with notUpdateReason -1.
     */
    public static void reportSoStatus(Context context, int currentStatus, int beforeSoCode, int afterSoCode, int reason, int filterCode) {
        reportSoStatusAsync(context, currentStatus, beforeSoCode, afterSoCode, reason, filterCode, -1);
    }

    /**
     * A null context drops the report. On the main thread the blocking network work runs on a new
     * thread; on any other thread it runs inline, so the caller waits for the post to finish.
     */
    public static void reportSoStatusAsync(Context context, int currentStatus, int beforeSoCode, int afterSoCode, int reason, int filterCode, int notUpdateReason) {
        UniFixLog.info(LOG_TAG, "reportOnMainThread");
        if (context == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(() -> reportSoEvent(context, currentStatus, beforeSoCode, afterSoCode, reason, filterCode, notUpdateReason)).start();
        } else {
            reportSoEvent(context, currentStatus, beforeSoCode, afterSoCode, reason, filterCode, notUpdateReason);
        }
    }

    public static void setPendingFlag(boolean pendingFlag) {
        SoFixUtils.pendingFlag = pendingFlag;
    }

    public static synchronized void setSoFixEnabled(boolean soFixEnabled) {
        SoFixUtils.soFixEnabled = soFixEnabled;
    }
}
