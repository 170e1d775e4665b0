/*
 * Hands out increasing ints from one process-wide counter, starting at 1; the count is not stored
 * anywhere, so it starts over with each process.
 */
package com.dev.downloader.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The order in which jobs were created; among jobs of one priority the older goes first.
 */
public class OrderGenerator {
    private static final AtomicInteger ORDER = new AtomicInteger();

    public static int incrementAndGet() {
        return ORDER.incrementAndGet();
    }
}
