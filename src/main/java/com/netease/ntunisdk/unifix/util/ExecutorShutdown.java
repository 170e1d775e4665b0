/*
 * Shuts an executor down and blocks until it terminates; ResourceCloser uses it for
 * ExecutorService targets.
 */
package com.netease.ntunisdk.unifix.util;

import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ExecutorShutdown {
    public static void shutdownAndAwait(ExecutorService executor) {
        // The shared common ForkJoinPool cannot be shut down, so above API 23 it is returned
        // untouched.
        if (Build.VERSION.SDK_INT > 23 && executor == ForkJoinPool.commonPool()) {
            return;
        }

        boolean terminated = executor.isTerminated();
        if (terminated) {
            return;
        }
        executor.shutdown();

        boolean interrupted = false;
        // The first interrupt escalates to shutdownNow, but waiting goes on until the executor
        // terminates. The interrupt flag is then restored so callers still see it.
        while (!terminated) {
            try {
                terminated = executor.awaitTermination(1, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                if (!interrupted) {
                    executor.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
