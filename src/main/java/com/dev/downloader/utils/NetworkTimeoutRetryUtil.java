/*
 * Keeps one shared count of timeouts: onTimeout raises it and turns it into a wait, and recover
 * lowers it.
 */
package com.dev.downloader.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts network timeouts in a row: the wait before a timed-out item retries grows with them
 * (1 s, 2 s, ... at most 8 s). recover(true) forgets them all, recover(false) one.
 */
public class NetworkTimeoutRetryUtil {
    private static final NetworkTimeoutRetryUtil INSTANCE = new NetworkTimeoutRetryUtil();

    private final AtomicInteger timeouts = new AtomicInteger();

    public static NetworkTimeoutRetryUtil getInstance() {
        return INSTANCE;
    }

    /** Counts one more timeout and returns the wait before the retry, in ms. */
    public long onTimeout() {
        // The third timeout in a row gives 3000 ms; the eighth and every later one give 8000 ms.
        return Math.min(8, timeouts.incrementAndGet()) * 1000L;
    }

    public void recover(boolean all) {
        if (all) {
            timeouts.set(0);
        } else {
            // The count never goes below zero, even when nothing was counted.
            timeouts.updateAndGet(n -> Math.max(0, n - 1));
        }
    }
}
