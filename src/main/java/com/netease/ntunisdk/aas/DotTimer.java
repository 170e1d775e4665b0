/*
 * Tracks a role's online time in elapsed-realtime milliseconds and drives a repeating DotTickTask
 * through the scheduler. configure must run first; until then every method returns early with 0,
 * -1 or nothing. startTimer resets the counters and schedules ticks, pauseTimer folds the running
 * span into accumulatedMs and cancels them, and setDuration sets the allowance relative to time
 * already used. A durationMs of -1 means unlimited and turns pause, setDuration and the time
 * queries into no-ops.
 */
package com.netease.ntunisdk.aas;

import android.os.SystemClock;

import com.netease.ntunisdk.aas.wigdet.AasLog;

public final class DotTimer {

    public String timerTag;
    public RoleSession session;
    public long dotDelay;
    public AntiAddictionScheduler scheduler;
    public boolean configured;

    public long accumulatedMs;
    public volatile boolean running;
    public long durationMs;
    public long lastTickMs;
    public int tickCount;
    public long leftTimeMillis;
    public long targetTimeMillis;

    public final synchronized void configure(AntiAddictionScheduler sch, RoleSession session) {
        configured = true;
        scheduler = sch;
        dotDelay = AASConfig.DOT_TIME_INTERVAL;
        this.session = session;
        // Tag under which the tick task is scheduled and later cancelled.
        timerTag = "6";
    }

    public final synchronized void startTimer(long durationSec) {
        if (!configured) { return; }

        if (running) {
            String msg = AasLog.formatLog("AAS-Core", "restart DotTimer");
            AasLog.logger.d(msg);
        } else {
            String msg = AasLog.formatLog("AAS-Core", "start DotTimer");
            AasLog.logger.d(msg);
        }

        running = true;
        // Setting durationMs here means the timer is no longer unlimited after its first start.
        durationMs = durationSec * 1000;
        targetTimeMillis = durationMs;
        tickCount = 0;
        accumulatedMs = 0;
        lastTickMs = SystemClock.elapsedRealtime();
        scheduler.scheduleRepeating(new DotTickTask(this), dotDelay, timerTag);
    }

    public final boolean isUnlimited() {
        return durationMs == -1;
    }

    public final synchronized long pauseTimer() {
        if (!configured || isUnlimited()) { return 0; }

        if (running) {
            String msg = AasLog.formatLog("AAS-Core", "stop DotTimer");
            AasLog.logger.d(msg);
            accumulatedMs += SystemClock.elapsedRealtime() - lastTickMs;
            lastTickMs = SystemClock.elapsedRealtime();
        } else {
            String msg = AasLog.formatLog("AAS-Core", "restop DotTimer");
            AasLog.logger.d(msg);
        }

        running = false;
        scheduler.cancel(timerTag);
        // Returns the whole seconds accumulated so far, e.g. 125400 ms gives 125.
        return accumulatedMs / 1000;
    }

    public final synchronized void setDuration(long seconds) {
        if (!configured || isUnlimited()) { return; }
        // The allowance counts from time already used: 600 seconds left after 120000 ms played
        // gives durationMs 720000.
        durationMs = seconds * 1000 + accumulatedMs;
    }

    public final long getRemainingTime() {
        long remaining;
        synchronized (this) {
            if (!configured || isUnlimited()) return -1L;
            // Example: durationMs 720000 with 150 seconds online gives 570; an overrun is clamped
            // to 0 below.
            remaining = durationMs / 1000 - getOnlineTime();
        }
        if (remaining < 0) return 0;
        return remaining;
    }

    public final synchronized long getOnlineTime() {
        if (!configured || isUnlimited()) return 0;

        // While running, the span since the last tick is added without being stored; when paused
        // only accumulatedMs counts.
        return running ? (SystemClock.elapsedRealtime() - lastTickMs + accumulatedMs) / 1000 : accumulatedMs / 1000;
    }

    public DotTimer() {
        super();
        this.tickCount = 0;
        // -1 marks unlimited until startTimer sets a real duration.
        this.durationMs = -1;
    }

}
