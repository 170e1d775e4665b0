/*
 * Holds one process-wide cached thread pool, reached through getInstance().getExecutor(), for the
 * downloader's short blocking tasks; its threads are created on demand, reused when idle and named
 * orbit-common-1, -2 and so on.
 */
package com.dev.downloader.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The downloader's shared pool for short blocking work: job starts, head requests, local checks,
 * tmp-file queries.
 */
public class CommonThreads {
    private static final CommonThreads INSTANCE = new CommonThreads();

    private final ExecutorService executor;

    private CommonThreads() {
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "orbit-common-" + count.incrementAndGet());
            // Daemon threads never keep the process alive on their own.
            t.setDaemon(true);
            return t;
        });
    }

    public static CommonThreads getInstance() {
        return INSTANCE;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
