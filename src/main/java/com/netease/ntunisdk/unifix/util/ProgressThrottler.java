/*
 * Adds up the byte counts passed to onElapsed and turns the total into a fraction of totalSize. It
 * forwards that fraction to the listener only when it has risen and at least MIN_INTERVAL_MS has
 * passed since the last report. The fraction is capped at 0.999, so the listener never receives
 * 1.0 from here.
 */
package com.netease.ntunisdk.unifix.util;

import com.netease.ntunisdk.unifix_hotfix_library.util.ElapsedCallback;

public class ProgressThrottler implements ElapsedCallback {

    public static final long MIN_INTERVAL_MS = 100;

    /**
     * 进度回调接口
     */
    public interface ProgressListener {
        void onProgress(float progress);
    }

    public final long totalSize;
    public final ProgressListener listener;

    public long downloadedBytes = 0;
    public float lastProgress = 0;
    public long lastReportMillis = 0;

    public ProgressThrottler(long totalSize, ProgressListener listener) {
        this.totalSize = totalSize;
        this.listener = listener;
    }

    @Override
    public void onElapsed(long deltaBytes) {
        updateProgress(deltaBytes);
    }

    /**
     * 更新进度
     *
     * @param deltaBytes 本次增加的字节数
     */
    public synchronized void updateProgress(long deltaBytes) {
        // Example with totalSize 1000: deltas 400 then 700 give 0.4, then 1.1 capped to 0.999. A
        // second call within 100 ms of the first is dropped, but its bytes stay counted.
        if (deltaBytes <= 0 || totalSize <= 0 || listener == null) {
            return;
        }

        downloadedBytes += deltaBytes;

        // 计算进度百分比
        float progress = (float) downloadedBytes / totalSize;

        // 最多进度到 99.9%
        if (progress > 0.999F) {
            progress = 0.999F;
        }

        // 与上次进度相比有增加才回调
        if (progress <= lastProgress) {
            return;
        }

        // 时间间隔限流，超过 MIN_INTERVAL_MS 才回调
        long currentMillis = System.currentTimeMillis();
        // A lastReportMillis of 0 means nothing has been reported yet, so the first rising value
        // always passes this check.
        if (lastReportMillis != 0 && currentMillis - lastReportMillis < MIN_INTERVAL_MS) {
            return;
        }

        lastReportMillis = currentMillis;
        lastProgress = progress;

        listener.onProgress(progress);
    }
}
