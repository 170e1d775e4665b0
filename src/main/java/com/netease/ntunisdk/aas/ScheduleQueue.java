/*
 * Synchronized, lazily created list of ScheduleEntry records shared by AntiAddictionScheduler and
 * ScheduledTask. pauseAll cancels running futures and banks how long each ran, resumeAll restarts
 * one-shot entries with what is left of their delay, and removeTasks and clearAll cancel and drop
 * entries. A null list and an empty list both mean nothing is scheduled.
 */
package com.netease.ntunisdk.aas;

import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.ntunisdk.aas.wigdet.AasLog;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ScheduleQueue {
    public ArrayList tasks;

    public ScheduleQueue() {
    }

    public final synchronized void addTask(ScheduleEntry entry) {
        if (tasks == null) {
            tasks = new ArrayList();
        }
        tasks.add(entry);
    }

    public final synchronized void pauseAll() {
        if (tasks == null || tasks.size() <= 0) {
            return;
        }
        for (Object o : tasks) {
            ScheduleEntry entry = (ScheduleEntry) o;
            // Entries that are already paused have a null future, so a second pause does not add
            // their time twice.
            if (entry.future != null) {
                entry.future.cancel(true);
                entry.future = null;
                if (entry.startedAt > 0) {
                    // Example: started at 10000 ms and paused at 25000 adds 15000; with a 30000 ms
                    // delay, resume then schedules 15000.
                    entry.elapsedBeforePause += SystemClock.elapsedRealtime() - entry.startedAt;
                }
                AasLog.logger.d(AasLog.formatLog("AAS-Core", String.format("pause schedule task elapsedRealtime=%d typeFlag=%s", entry.elapsedBeforePause, entry.typeFlag)));
            }
        }
    }

    public final synchronized void removeTasks(String typeFlag) {
        if (tasks == null) {
            return;
        }
        if (tasks.size() > 0) {
            // Matches are collected first and removed after the loop, since removing inside a
            // for-each loop throws ConcurrentModificationException.
            ArrayList removedEntries = new ArrayList();
            for (Object o : tasks) {
                ScheduleEntry entry = (ScheduleEntry) o;
                if (TextUtils.equals(entry.typeFlag, typeFlag)) {
                    removedEntries.add(entry);
                    if (entry.future != null) {
                        entry.future.cancel(true);
                    }
                }
            }
            for (Object removedEntry : removedEntries) {
                tasks.remove(removedEntry);
            }
        }
    }

    public final synchronized void clearAll() {
        if (tasks == null || tasks.size() <= 0) {
            return;
        }
        for (Object o : tasks) {
            ScheduleEntry entry = (ScheduleEntry) o;
            if (entry.future != null) {
                entry.future.cancel(true);
            }
        }
        // The list is dropped, so the next addTask creates a new one.
        tasks = null;
    }

    public final synchronized void resumeAll(ScheduledExecutorService executor) {
        if (tasks == null || tasks.size() <= 0) {
            return;
        }
        for (Object o : tasks) {
            ScheduleEntry entry = (ScheduleEntry) o;
            // Repeating entries have no task and are skipped, so a pause ends them until they are
            // scheduled again.
            if (entry.task != null) {
                entry.startedAt = SystemClock.elapsedRealtime();
                long leftDelay = entry.delayMillis - entry.elapsedBeforePause;
                // An overdue entry runs after 10 ms: a delay of 30000 with 31000 elapsed gives
                // -1000, so 10 is used.
                entry.future = executor.schedule(entry.task, leftDelay > 0 ? leftDelay : 10, TimeUnit.MILLISECONDS);
                AasLog.logger.d(AasLog.formatLog("AAS-Core", String.format("resume schedule task leftDelay=%d typeFlag=%s", leftDelay, entry.typeFlag)));
            }
        }
    }
}
