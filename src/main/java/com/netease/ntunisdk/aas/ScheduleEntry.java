/*
 * Record of one task in ScheduleQueue. A startedAt of 0 marks an entry created while paused, so
 * pauseAll adds no run time for it. elapsedBeforePause sums the run time before earlier pauses and
 * is subtracted from delayMillis on resume.
 */
package com.netease.ntunisdk.aas;

import java.util.concurrent.ScheduledFuture;

public final class ScheduleEntry {
    public final String typeFlag;
    public final ScheduledTask task;
    public ScheduledFuture future;
    public final long scheduledAt;
    public final long delayMillis;
    public long startedAt;
    public long elapsedBeforePause;

    public ScheduleEntry(String typeFlag, ScheduledTask task, ScheduledFuture future, long scheduledAt, long delayMillis, boolean isPaused) {
        this.typeFlag = typeFlag;
        this.task = task;
        this.future = future;
        this.scheduledAt = scheduledAt;
        this.delayMillis = delayMillis;
        this.startedAt = isPaused ? 0 : scheduledAt;
        this.elapsedBeforePause = 0;
    }
}
