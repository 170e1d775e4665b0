/*
 * Runs the anti-addiction timers on one single-thread scheduled executor and records each
 * scheduled task in a ScheduleQueue keyed by typeFlag, so scheduling with a flag first cancels the
 * earlier task of that flag. One-shot tasks run through ScheduledTask and repeating ones through
 * RepeatingTask; both skip their work when their creation time is not after baseTime. While
 * pauseCount is positive, schedule only queues the entry, and resume() later starts it with the
 * delay that is left.
 */
package com.netease.ntunisdk.aas;

import android.os.SystemClock;

import com.netease.ntunisdk.aas.wigdet.AasLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class AntiAddictionScheduler {
    public final ScheduledExecutorService executor;
    public final ScheduleQueue queue;
    /**
     * SystemClock.elapsedRealtime() cutoff: tasks created at or before it do nothing when they
     * fire.
     */
    public long baseTime;
    /**
     * Positive means paused; resume() sets it straight to zero, so one call undoes any number of
     * pauses.
     */
    public long pauseCount;

    public AntiAddictionScheduler() {
        executor = Executors.newSingleThreadScheduledExecutor();
        queue = new ScheduleQueue();
        baseTime = 0;
        pauseCount = 0;
    }

    public final synchronized void schedule(Runnable task, long delaySeconds, String typeFlag) {
        queue.removeTasks(typeFlag);
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "schedule add typeFlag=" + typeFlag));
        long delayMillis = delaySeconds * 1000;
        long timestamp = SystemClock.elapsedRealtime();
        ScheduledTask scheduledTask = new ScheduledTask(this, typeFlag, timestamp, task);
        if (pauseCount > 0) {
            queue.addTask(new ScheduleEntry(typeFlag, scheduledTask, null, timestamp, delayMillis, true));
        } else {
            ScheduledFuture future = executor.schedule(scheduledTask, delayMillis, TimeUnit.MILLISECONDS);
            queue.addTask(new ScheduleEntry(typeFlag, scheduledTask, future, timestamp, delayMillis, false));
        }
    }

    public final synchronized void scheduleRepeating(Runnable task, long delaySeconds, String typeFlag) {
        queue.removeTasks(typeFlag);
        long timestamp = SystemClock.elapsedRealtime();
        ScheduledFuture future = executor.scheduleAtFixedRate(new RepeatingTask(this, timestamp, task), delaySeconds, delaySeconds, TimeUnit.SECONDS);
        queue.addTask(new ScheduleEntry(typeFlag, null, future, timestamp, 0, false));
    }

    public final synchronized void cancel(String typeFlag) {
        queue.removeTasks(typeFlag);
    }

    public final synchronized void resume() {
        if (pauseCount > 0) {
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "resume scheduled executor"));
            pauseCount = 0;
            queue.resumeAll(executor);
        }
    }
}
