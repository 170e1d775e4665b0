/*
 * Holds a device id supplied from outside: saveDeviceId caches it and writes it to device_id.info
 * in the UniFixDataFiles data directory, and getDeviceId returns the cached value or loads it from
 * that file. Null means no id is known (missing or empty file, or any exception); this class never
 * generates an id itself.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public class DeviceIdUtil {
    public static final String LOG_TAG = "DeviceIdUtil";
    public static final String DEVICE_ID_FILE_NAME = "device_id.info";
    /**
     * Null means not loaded; getDeviceId caches only a non-empty value read from disk, so a
     * missing file is re-checked on every call.
     */
    public static String deviceId = null;

    public static String getDeviceId(Context context) {
        try {
            if (null != deviceId) {
                return deviceId;
            }

            File ufDataDir = UniFixDataFiles.getUfDataDir(context);
            File deviceIdFile = new File(ufDataDir, DEVICE_ID_FILE_NAME);
            if (deviceIdFile.exists()) {
                String savedDeviceId = UniFixDataFiles.readFileString(deviceIdFile.getAbsolutePath());
                LogUtil.d(LOG_TAG, "getDeviceId -> deviceId: " + savedDeviceId);
                // An empty file is treated like a missing one: null is returned and nothing is
                // cached.
                if (TextUtils.isEmpty(savedDeviceId)) {
                    return null;
                }
                deviceId = savedDeviceId;
            } else {
                return null;
            }
            return deviceId;
        } catch (Exception ex) {
        }
        return null;
    }

    public static void saveDeviceId(Context context, String deviceId) {
        try {
            // Null or empty ids are ignored, leaving the cached value and the file as they were.
            if (!TextUtils.isEmpty(deviceId)) {
                // The cache is set before writing, so getDeviceId returns the new id in this
                // process even if the file write fails.
                DeviceIdUtil.deviceId = deviceId;

                File ufDataDir = UniFixDataFiles.getUfDataDir(context);
                File deviceIdFile = new File(ufDataDir, DEVICE_ID_FILE_NAME);
                boolean success = UniFixDataFiles.writeFileString(deviceIdFile.getAbsolutePath(),
                        deviceId);
                LogUtil.d(LOG_TAG, "writeDeviceId: " + success);
            }
        } catch (Exception ex) {
        }
    }
}
