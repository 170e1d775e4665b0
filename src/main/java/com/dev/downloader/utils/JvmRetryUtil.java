/*
 * Queues item tasks and restarts them all after a 3 s wait that runs on the common pool. park adds
 * a task and asks for a check, and the scheduled flag keeps at most one waiting check at a time.
 */
package com.dev.downloader.utils;

import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.CommonThreads;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Items of RAM-mode jobs that ran out of heap wait here; a check a few seconds later starts them
 * again.
 */
public class JvmRetryUtil {
    private static final JvmRetryUtil INSTANCE = new JvmRetryUtil();
    private static final long DELAY_MS = 3000;

    private final ConcurrentLinkedQueue<ItemTask> parked = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean scheduled = new AtomicBoolean();

    public static JvmRetryUtil getInstance() {
        return INSTANCE;
    }

    public void park(ItemTask task) {
        parked.add(task);
        delayCheck();
    }

    /** Schedules one check, unless nothing waits or a check is already due. */
    public void delayCheck() {
        if (parked.isEmpty() || !scheduled.compareAndSet(false, true)) {
            return;
        }
        CommonThreads.getInstance().getExecutor().execute(() -> {
            try {
                Thread.sleep(DELAY_MS);
            } catch (InterruptedException e) {
                // An interrupted wait restarts nothing; the tasks stay queued for the next
                // delayCheck.
                return;
            } finally {
                // The flag is cleared before the queue is drained, so a task parked while the
                // restarts run schedules a fresh check instead of being left in the queue.
                scheduled.set(false);
            }
            for (ItemTask task; (task = parked.poll()) != null; ) {
                LogUtil.i("JvmRetryUtil", "restart " + task.downFile.filepath);
                task.restartWithState();
            }
        });
    }

    public void recoverAll() {
        // Drops the waiting tasks without restarting them; a check that is already scheduled then
        // finds nothing.
        parked.clear();
    }
}
