/*
 * Runs when the next timing point is reached: it stops the shared DotTimer, resets the timer's
 * remaining time from the response, and, if the session's current event already carries a role
 * enter SN, sends the next timing report through TimingStartTask.
 */
package com.netease.ntunisdk.aas;

import android.text.TextUtils;

import com.netease.ntunisdk.aas.net.GameStateResponse;
import com.netease.ntunisdk.aas.wigdet.AasLog;

public final class NextTimingTask implements Runnable {
    public final AntiAddiction antiAddiction;
    public final GameEvent event;
    public final GameStateResponse response;

    public NextTimingTask(AntiAddiction antiAddiction, GameEvent event, GameStateResponse response) {
        this.antiAddiction = antiAddiction;
        this.event = event;
        this.response = response;
    }

    @Override
    public final void run() {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "scheduleNextTiming reach"), new Object[]{event});

        DotTimer dotTimer = DotTimerHolder.DOT_TIMER;
        dotTimer.pauseTimer();
        // Both values are in seconds and are scaled to milliseconds below: nextTimingTime 1300 and
        // serverNow 1000 give 300, stored as 300000.
        long leftTime = response.nextTimingTime - response.serverNow;
        synchronized (dotTimer) {
            if (dotTimer.configured && !dotTimer.isUnlimited()) {
                dotTimer.leftTimeMillis = leftTime * 1000L;
            }
        }

        RoleSession sessionManager = this.antiAddiction.sessionManager;
        AasLog.logger.i(AasLog.formatLog("AAS-Core", "timing call"));
        GameEvent currentEvent = sessionManager.currentEvent;
        // TimingCallback sets this SN from a timing reply; without it no report is sent.
        if (currentEvent != null && !TextUtils.isEmpty(currentEvent.roleEnterSN)) {
            new TimingStartTask(sessionManager).run();
        }
    }
}
