/*
 * A single process-wide instance is shared by every job. The failure count only grows, so once it
 * reaches FAIL_LIMIT, shouldAllowPcdn() stays false until the process restarts. The concurrency
 * cap is whatever the last touchConfig stored.
 */
package com.dev.downloader.plugin;

import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.utils.LogUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Turns PCDN off for the rest of the process after FAIL_LIMIT failed PCDN requests, and caps the
 * PCDN requests at once by the config's "max_concurrency" (0: no cap).
 */
public class PcdnDegradeManager {
    private static final PcdnDegradeManager INSTANCE = new PcdnDegradeManager();
    private static final int FAIL_LIMIT = 3;

    private volatile int maxConcurrency;
    private final AtomicInteger failures = new AtomicInteger();

    public static PcdnDegradeManager getInstance() {
        return INSTANCE;
    }

    public void touchConfig(ConfigModel3.Pcdn pcdn) {
        maxConcurrency = pcdn.maxConcurrency;
    }

    public int effectiveMaxConcurrency() {
        return maxConcurrency;
    }

    public boolean shouldAllowPcdn() {
        return failures.get() < FAIL_LIMIT;
    }

    public void onPcdnFailure() {
        // Comparing with == rather than >= logs the degrade once, on exactly the third failure;
        // later failures keep counting without a log.
        if (failures.incrementAndGet() == FAIL_LIMIT) {
            LogUtil.w("PcdnDegradeManager", "pcdn degraded after " + FAIL_LIMIT + " failures");
        }
    }

    /** A job is ending: its report gets the state of the degrade. */
    public void drainAndUnregister(ReportInfo info) {
        info.pcdnDegraded = !shouldAllowPcdn();
    }
}
