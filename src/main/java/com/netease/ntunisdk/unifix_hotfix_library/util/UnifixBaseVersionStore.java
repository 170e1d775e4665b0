/*
 * Saves the current UnifixVersion.LIBRARY_VERSION as JSON in a file in the uf_data directory and
 * reads it back. saveBaseVersionAtLaunch overwrites any earlier record. readBaseVersionAtLaunch
 * returns null when the file is missing, empty or unparsable, or has no version.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONObject;

public class UnifixBaseVersionStore {

    public static final String LOG_TAG = "UnifixBaseVersionAtLaunch";
    public static final String VERSION_FILE_NAME = "unifix_base_version_at_launch.info";
    public static final String VERSION_KEY = "unifix_version";

    public static void saveBaseVersionAtLaunch(Context context) {
        try {
            File file = new File(UniFixDataFiles.getUfDataDir(context), VERSION_FILE_NAME);
            // Deleting first means a failed write leaves no file, so a later read returns null
            // rather than an older version.
            if (file.exists()) {
                boolean deleted = file.delete();
                LogUtil.d(LOG_TAG, "captureAndSave -> deleted: " + deleted);
            }
            JSONObject json = new JSONObject();
            json.put(VERSION_KEY, UnifixVersion.LIBRARY_VERSION);
            UniFixDataFiles.writeFileString(file.getAbsolutePath(), json.toString());
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "captureAndSave error: " + e.getMessage());
        }
    }

    public static String readBaseVersionAtLaunch(Context context) {
        try {
            File file = new File(UniFixDataFiles.getUfDataDir(context), VERSION_FILE_NAME);
            if (!file.exists()) return null;
            String content = UniFixDataFiles.readFileString(file.getAbsolutePath());
            if (TextUtils.isEmpty(content)) return null;
            JSONObject json = new JSONObject(content);
            // The null fallback turns a missing key into null instead of an empty string.
            String version = json.optString(VERSION_KEY, null);
            return TextUtils.isEmpty(version) ? null : version;
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "read error: " + e.getMessage());
            return null;
        }
    }
}
