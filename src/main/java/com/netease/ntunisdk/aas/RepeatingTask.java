/*
 * Wraps one tick of a repeating task: a tick does nothing once the scheduler's baseTime is at or
 * past this task's start time, and a null task is allowed.
 */
package com.netease.ntunisdk.aas;

public final class RepeatingTask implements Runnable {
    public final AntiAddictionScheduler scheduler;
    public final long startedAt;
    public final Runnable task;

    public RepeatingTask(AntiAddictionScheduler scheduler, long startedAt, Runnable task) {
        this.scheduler = scheduler;
        this.startedAt = startedAt;
        this.task = task;
    }

    @Override
    public final void run() {
        if (startedAt <= scheduler.baseTime) {
            return;
        }
        if (task != null) {
            task.run();
        }
    }
}
