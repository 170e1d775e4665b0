/*
 * Keeps two process-wide failure tallies behind one lazily created instance. Callers increment a
 * tally on each failure, use the returned total to decide whether to go on, and reset it to start
 * over. The tallies start at 0 in each new process and are never stored anywhere.
 */
package com.netease.ntunisdk.unifix.model;

import com.netease.ntunisdk.unifix.util.UniFixLog;

/**
 * In-memory counter for tracking download/merge failures per update session.
 */
public class UpdateSessionCounter {

    private static final String TAG = "UpdateSessionCounter";

    /**
     * volatile is what makes the double-checked locking in getInstance work, because it ensures
     * that other threads never see a partly constructed instance.
     */
    private static volatile UpdateSessionCounter sInstance;

    private int downloadFailCount = 0;
    private int mergeFailCount = 0;

    private UpdateSessionCounter() {}

    public static UpdateSessionCounter getInstance() {
        if (sInstance == null) {
            synchronized (UpdateSessionCounter.class) {
                if (sInstance == null) {
                    sInstance = new UpdateSessionCounter();
                }
            }
        }
        return sInstance;
    }

    public int getDownloadFailCount() {
        return downloadFailCount;
    }

    public int getMergeFailCount() {
        return mergeFailCount;
    }

    /**
     * Returns the new total, for example 2 after two calls since the last reset, so a caller can
     * compare it with a limit without a second read.
     */
    public int incrementDownloadFail() {
        downloadFailCount++;
        UniFixLog.info(TAG, "downloadFailCount -> " + downloadFailCount);
        return downloadFailCount;
    }

    public int incrementMergeFail() {
        mergeFailCount++;
        UniFixLog.info(TAG, "mergeFailCount -> " + mergeFailCount);
        return mergeFailCount;
    }

    public void resetDownloadFail() {
        // The old value is logged before it is zeroed; logging after the assignment would always
        // show 0.
        UniFixLog.info(TAG, "downloadFailCount reset (was " + downloadFailCount + ")");
        downloadFailCount = 0;
    }

    public void resetMergeFail() {
        UniFixLog.info(TAG, "mergeFailCount reset (was " + mergeFailCount + ")");
        mergeFailCount = 0;
    }
}
