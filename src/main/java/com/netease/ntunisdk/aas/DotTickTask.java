/*
 * Runs on each DotTimer tick: adds the time since the last tick to the timer's total, then stamps
 * a current TIMING event with whole online seconds and queues a copy.
 */
package com.netease.ntunisdk.aas;

import android.os.SystemClock;

import com.netease.ntunisdk.aas.wigdet.AasLog;

public final class DotTickTask implements Runnable {
    public final DotTimer timer;

    @Override
    public final void run() {
        timer.tickCount++;
        // Example: lastTickMs 10000 with the clock at 12500 adds 2500 ms to accumulatedMs.
        timer.accumulatedMs += SystemClock.elapsedRealtime() - timer.lastTickMs;
        timer.lastTickMs = SystemClock.elapsedRealtime();

        RoleSession sessionManager = timer.session;
        if (sessionManager != null) {
            int tickCount = timer.tickCount;
            // Integer division: 12500 ms gives 12 seconds.
            long onlineSeconds = timer.accumulatedMs / 1000;

            GameEventQueue queue = sessionManager.eventQueue;
            String msg = "onDot queue=" + (queue != null ? queue.toString() : "empty");
            AasLog.logger.d(AasLog.formatLog("AAS-Core", msg));

            GameEvent event = sessionManager.currentEvent;
            // Only a TIMING event is reported; any other current event, or none, leaves the queue
            // unchanged.
            if (event != null && event.type == GameEventType.TIMING) {
                event.setOnlineTime(onlineSeconds);
                sessionManager.eventQueue.offerEvent(sessionManager.currentEvent.copy());
            }
        }
    }

    public DotTickTask(DotTimer timer) {
        this.timer = timer;
    }

}
