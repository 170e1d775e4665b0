/*
 * Determines the inclusive range of Android API levels treated as compatible. It reads a JSON file
 * from the UniFix data directory and accepts its bounds only when the file's version equals the
 * base version read at launch. The first computed range is stored in a volatile static array that
 * later calls return until clearCache resets it. A missing file, version mismatch, malformed JSON
 * or invalid bounds falls back to LOLLIPOP (API 21) through 37, and isSdkInRange tests the running
 * SDK_INT against that range.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class CompatibilityRangeReader {
    public static final String TAG = "AndroidCompatibilityCacheReader";
    public static final String COMPATIBILITY_FILE_NAME = "android_compatibility.info";
    public static final String VERSION_KEY = "unifix_version";
    public static final String MIN_API_KEY = "min_api";
    public static final String MAX_API_KEY = "max_api";

    public static final int DEFAULT_MIN_API = Build.VERSION_CODES.LOLLIPOP;

    public static final int DEFAULT_MAX_API = 37;
    public static volatile int[] cachedRange = null;

    public static void clearCache() {
        cachedRange = null;
    }

    public static int[] getEffectiveRange(Context context) {
        // Check and assignment are not synchronized, so concurrent first calls may each parse and
        // store their own array; callers receive the cached array itself, not a copy.
        if (cachedRange != null) {
            return cachedRange;
        }

        String content = "";
        String dataVersion = null;

        try {
            dataVersion = UnifixBaseVersionStore.readBaseVersionAtLaunch(context);
            File cacheFile = new File(UniFixDataFiles.getUfDataDir(context), COMPATIBILITY_FILE_NAME);
            if (cacheFile.exists()) {
                content = UniFixDataFiles.readFileString(cacheFile.getAbsolutePath());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getEffectiveRange read error: " + e.getMessage());
        }

        cachedRange = parseRange(content, dataVersion);
        LogUtil.d(TAG, "getEffectiveRange -> SDK_INT " + Build.VERSION.SDK_INT);
        LogUtil.d(TAG, "getEffectiveRange -> rang " + Arrays.toString(cachedRange));

        return cachedRange;
    }

    /**
     * 判断当前系统是否在兼容范围内
     */
    public static boolean isSdkInRange(Context context) {
        int[] range = getEffectiveRange(context);
        int sdk = Build.VERSION.SDK_INT;
        return sdk >= range[0] && sdk <= range[1];
    }

    public static int[] parseRange(String content, String dataVersion) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(dataVersion)) {
            return new int[]{DEFAULT_MIN_API, DEFAULT_MAX_API};
        }

        try {
            JSONObject json = new JSONObject(content);
            String fileVersion = json.optString(VERSION_KEY, null);
            if (!dataVersion.equals(fileVersion)) {
                return new int[]{DEFAULT_MIN_API, DEFAULT_MAX_API};
            }

            // Example with a matching version: {min_api:23,max_api:34} gives [23,34], and a
            // missing min_api becomes 21. A missing max_api becomes -1, which falls back to the
            // defaults, as does min 30 with max 28.
            int min = json.optInt(MIN_API_KEY, DEFAULT_MIN_API);
            int max = json.optInt(MAX_API_KEY, -1);
            if (max <= 0 || min > max) {
                return new int[]{DEFAULT_MIN_API, DEFAULT_MAX_API};
            }

            return new int[]{min, max};

        } catch (Exception e) {
            LogUtil.e(TAG, "parseRange error: " + e.getMessage());
            return new int[]{DEFAULT_MIN_API, DEFAULT_MAX_API};
        }
    }
}
