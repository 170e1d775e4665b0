/*
 * Sends the session's current event with the online time counted so far. It then makes a fresh
 * TIMING event with zero time the current one, offers it to the queue and restarts the timer.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.wigdet.AasLog;

public final class TimingStartTask implements Runnable {
    public final RoleSession session;

    public TimingStartTask(RoleSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        DotTimer dotTimer = DotTimerHolder.DOT_TIMER;
        long onlineTime = dotTimer.pauseTimer();
        session.currentEvent.setOnlineTime(onlineTime);
        // A copy is sent before the event is replaced, so the report keeps the time that was just
        // counted.
        session.eventQueue.execute(session.currentEvent.copy(), new TimingCallback(this));

        GameEvent timingEvent = new GameEvent(GameEventType.TIMING, session.currentEvent);
        timingEvent.setOnlineTime(0L);
        session.eventQueue.offerEvent(timingEvent);
        session.currentEvent = timingEvent;

        // restart the timer with the seconds left until the target time
        synchronized (dotTimer) {
            if (dotTimer.configured) {
                if (dotTimer.isUnlimited()) {
                    AasLog.logger.d(AasLog.formatLog("AAS-Core", "DotTimer has been reset, cannot be restart"));
                } else {
                    // Example: a target of 605000 ms is 605 seconds; with getOnlineTime() at 5,
                    // the timer starts with 600.
                    dotTimer.startTimer(dotTimer.targetTimeMillis / 1000L - dotTimer.getOnlineTime());
                }
            }
        }
    }
}
