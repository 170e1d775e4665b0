/*
 * One-shot wrapper that the scheduler's executor runs. When it fires, it first removes its own
 * entry from the ScheduleQueue, matched by typeFlag and scheduledAt so that a newer entry with the
 * same flag survives. It then runs the wrapped task only if the scheduler is not paused and the
 * task was created after baseTime.
 */
package com.netease.ntunisdk.aas;

import android.text.TextUtils;

import com.netease.ntunisdk.aas.wigdet.AasLog;

import java.util.ArrayList;
import java.util.concurrent.Future;

public final class ScheduledTask implements Runnable {
    public final AntiAddictionScheduler scheduler;
    public final String typeFlag;
    public final long scheduledAt;
    public final Runnable task;

    public ScheduledTask(AntiAddictionScheduler scheduler, String typeFlag, long scheduledAt, Runnable task) {
        this.scheduler = scheduler;
        this.typeFlag = typeFlag;
        this.scheduledAt = scheduledAt;
        this.task = task;
    }

    @Override
    public final void run() {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "schedule execute typeFlag=" + typeFlag));
        ScheduleQueue scheduleQueue = scheduler.queue;
        if (scheduleQueue != null) {
            // drop this task's own entry from the queue
            synchronized (scheduleQueue) {
                ArrayList tasks = scheduleQueue.tasks;
                if (tasks != null && tasks.size() > 0) {
                    ArrayList removedEntries = new ArrayList();
                    for (Object o : scheduleQueue.tasks) {
                        ScheduleEntry entry = (ScheduleEntry) o;
                        if (TextUtils.equals(entry.typeFlag, typeFlag) && entry.scheduledAt == scheduledAt) {
                            removedEntries.add(entry);
                            Future future = entry.future;
                            if (future != null) {
                                future.cancel(true);
                            }
                        }
                    }
                    for (Object removedEntry : removedEntries) {
                        scheduleQueue.tasks.remove(removedEntry);
                    }
                }
            }
        }
        // A task that fires while paused is dropped: its entry is already gone, so resumeAll
        // cannot restart it.
        if (scheduler.pauseCount > 0) {
            return;
        }
        // Example: scheduledAt 5000 with baseTime 6000 skips the task.
        if (scheduledAt <= scheduler.baseTime) {
            return;
        }
        // task is not null-checked here, unlike in RepeatingTask.
        task.run();
    }
}
