/*
 * Singleton over a cached thread pool: execute() hands each runnable to an idle thread or starts a
 * new one, so tasks never wait in a queue behind each other.
 */
package com.netease.mpay.widget;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The module's worker threads.
 */
public class BackgroundExecutor {
    private static final BackgroundExecutor sInstance = new BackgroundExecutor();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static BackgroundExecutor getInstance() {
        return sInstance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
