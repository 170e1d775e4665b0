/*
 * Counts the bytes a RAM-mode job holds: acquire blocks the caller while there is no room, and
 * release wakes it. Each acquire must be matched by a release of the same size.
 */
package com.dev.downloader.model;

import com.dev.downloader.task.GroupTask;

/**
 * The heap that a RAM-mode job may hold at once ("ramlimit"): an item waits until its size fits,
 * unless nothing is held.
 */
public class RamLimitCount {
    private final long limit;
    private long held;

    public RamLimitCount(GroupTask groupTask) {
        limit = groupTask.base.ramlimit;
    }

    public synchronized void acquire(long size) throws InterruptedException {
        // Example with a 32 MiB limit: 30 MiB held makes a 4 MiB item wait, but with nothing held
        // even a 40 MiB item goes ahead.
        while (held > 0 && held + size > limit) {
            wait();
        }
        held += size;
    }

    public synchronized void release(long size) {
        held = Math.max(0, held - size);
        // Wakes every waiter, so each can recheck whether its own size now fits.
        notifyAll();
    }
}
