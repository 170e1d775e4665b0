/*
 * Holds the fallback package download details and the failure-threshold strategy taken from a
 * server JSON response, in one lazily created instance shared by the whole process. parseFromData
 * fills or replaces these values from the "fallback_download" and "fallback_strategy" objects.
 * Callers check hasFallbackDownload and hasFallbackStrategy before trusting the getters. reset
 * returns everything to its empty state. All fields are volatile, so a value written on one thread
 * is visible to readers on other threads.
 */
package com.netease.ntunisdk.unifix.model;

import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.unifix.util.UniFixLog;

import org.json.JSONObject;

public class FallbackConfig {
    private static final String TAG = "FallbackConfig";

    private static final String KEY_FALLBACK_DOWNLOAD = "fallback_download";
    private static final String KEY_FALLBACK_DOWNLOAD_URL = "url";
    private static final String KEY_FALLBACK_DOWNLOAD_MD5 = "md5";
    private static final String KEY_FALLBACK_DOWNLOAD_SIZE = "size";

    private static final String KEY_FALLBACK_STRATEGY = "fallback_strategy";
    private static final String KEY_DOWNLOAD_FAILED_THRESHOLD = "download_failed_threshold";
    private static final String KEY_DOWNLOAD_FAILED_ACTION = "download_failed_action";
    private static final String KEY_MERGE_FAILED_THRESHOLD = "merge_failed_threshold";
    private static final String KEY_MERGE_FAILED_ACTION = "merge_failed_action";
    private static final String KEY_CRASH_ON_START_THRESHOLD = "crash_on_start_threshold";
    private static final String KEY_CRASH_ON_START_ACTION = "crash_on_start_action";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to an object that is not fully constructed.
     */
    private static volatile FallbackConfig sInstance;

    private volatile String fallbackDownloadUrl = "";
    private volatile String fallbackDownloadMd5 = "";
    private volatile long fallbackDownloadSize = 0;

    private volatile FallbackStrategy fallbackStrategy;

    private FallbackConfig() {
    }

    public static FallbackConfig getInstance() {
        // The outer check skips locking once the instance exists. The inner check, under the lock,
        // stops two racing threads from each creating one.
        if (sInstance == null) {
            synchronized (FallbackConfig.class) {
                if (sInstance == null) {
                    sInstance = new FallbackConfig();
                }
            }
        }
        return sInstance;
    }

    /**
     * Derived from the md5 alone, e.g. md5 "abc" gives "abc.apk". With no parsed md5 this yields
     * just ".apk".
     */
    public String getFallbackDownloadFileName() {
        return fallbackDownloadMd5 + ".apk";
    }

    public String getFallbackDownloadMd5() {
        return fallbackDownloadMd5;
    }

    public long getFallbackDownloadSize() {
        return fallbackDownloadSize;
    }

    public String getFallbackDownloadUrl() {
        return fallbackDownloadUrl;
    }

    public FallbackStrategy getFallbackStrategy() {
        return fallbackStrategy;
    }

    /**
     * All three parts must be present: a non-empty url, a non-empty md5 and a positive size. A
     * size left at 0 by a missing key makes this false even with url and md5 set.
     */
    public boolean hasFallbackDownload() {
        return fallbackDownloadUrl != null && !fallbackDownloadUrl.isEmpty()
                && fallbackDownloadMd5 != null && !fallbackDownloadMd5.isEmpty()
                && fallbackDownloadSize > 0;
    }

    public boolean hasFallbackStrategy() {
        return fallbackStrategy != null && fallbackStrategy.isValid();
    }

    public void parseFromData(JSONObject data) {
        if (data == null) {
            return;
        }

        try {
            // optJSONObject gives null when the key is absent or not an object. In that case the
            // previously stored download values are kept, unlike the strategy, which is cleared
            // below.
            JSONObject fallbackDownload = data.optJSONObject(KEY_FALLBACK_DOWNLOAD);
            if (fallbackDownload != null) {
                String url = fallbackDownload.optString(KEY_FALLBACK_DOWNLOAD_URL, "");
                String md5 = fallbackDownload.optString(KEY_FALLBACK_DOWNLOAD_MD5, "");
                // The null guards keep the fields non-null, so hasFallbackDownload and
                // getFallbackDownloadFileName can rely on a string.
                this.fallbackDownloadUrl = url != null ? url : "";
                this.fallbackDownloadMd5 = md5 != null ? md5 : "";
                // A missing size defaults to 0, which alone makes hasFallbackDownload report
                // false.
                this.fallbackDownloadSize = fallbackDownload.optLong(KEY_FALLBACK_DOWNLOAD_SIZE, 0);
                UniFixLog.info(TAG, "fallback_download parsed: url=" + fallbackDownloadUrl
                        + " md5=" + fallbackDownloadMd5 + " size=" + fallbackDownloadSize
                        + " valid=" + hasFallbackDownload());
            } else {
                UniFixLog.debug(TAG, "fallback_download not present in response, skipping");
            }

            JSONObject fallbackStrategyJson = data.optJSONObject(KEY_FALLBACK_STRATEGY);
            if (fallbackStrategyJson != null) {
                // The strategy is fully filled in before being assigned to the volatile field, so
                // readers never see a half-populated strategy.
                FallbackStrategy strategy = new FallbackStrategy();
                // Each missing key becomes 0, which FallbackStrategy.isValid rejects for both
                // thresholds and actions.
                strategy.setDownloadFailedThreshold(fallbackStrategyJson.optInt(KEY_DOWNLOAD_FAILED_THRESHOLD, 0));
                strategy.setDownloadFailedAction(fallbackStrategyJson.optInt(KEY_DOWNLOAD_FAILED_ACTION, 0));
                strategy.setMergeFailedThreshold(fallbackStrategyJson.optInt(KEY_MERGE_FAILED_THRESHOLD, 0));
                strategy.setMergeFailedAction(fallbackStrategyJson.optInt(KEY_MERGE_FAILED_ACTION, 0));
                strategy.setCrashOnStartThreshold(fallbackStrategyJson.optInt(KEY_CRASH_ON_START_THRESHOLD, 0));
                strategy.setCrashOnStartAction(fallbackStrategyJson.optInt(KEY_CRASH_ON_START_ACTION, 0));
                this.fallbackStrategy = strategy;
                UniFixLog.info(TAG, "fallback_strategy parsed: downloadThreshold=" + strategy.getDownloadFailedThreshold()
                        + " mergeThreshold=" + strategy.getMergeFailedThreshold()
                        + " crashThreshold=" + strategy.getCrashOnStartThreshold());
            } else {
                // An absent strategy clears any earlier one, so a stale strategy does not outlive
                // a response that omits it.
                this.fallbackStrategy = null;
                UniFixLog.debug(TAG, "fallback_strategy not present in response, skipping");
            }
        } catch (Throwable e) {
            // Any failure is logged and swallowed. Fields assigned before the failure keep their
            // new values.
            ThrowableLogger.logThrowable(e, new StringBuilder("parseFromData error: "), TAG);
        }
    }

    public void reset() {
        fallbackDownloadUrl = "";
        fallbackDownloadMd5 = "";
        fallbackDownloadSize = 0;
        fallbackStrategy = null;
        UniFixLog.debug(TAG, "FallbackConfig reset");
    }
}
