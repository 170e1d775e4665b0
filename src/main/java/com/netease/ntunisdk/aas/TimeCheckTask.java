/*
 * Handles running out of play time. It stops the shared DotTimer, sets the timer's remaining time
 * from the response, zeroes its duration and quits through AntiAddiction.quitProcess. It then
 * either shows the no-time-left dialog or notifies the game of the timeout.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.GameStateResponse;

public final class TimeCheckTask implements Runnable {
    public final AntiAddiction antiAddiction;
    public final GameStateResponse response;

    public TimeCheckTask(AntiAddiction antiAddiction, GameStateResponse response) {
        this.antiAddiction = antiAddiction;
        this.response = response;
    }

    @Override
    public final void run() {
        DotTimer dotTimer = DotTimerHolder.DOT_TIMER;
        dotTimer.pauseTimer();
        // The value is in seconds and is scaled below: 120 becomes 120000 ms, and only a
        // configured, limited timer takes it.
        long leftTime = response.onlineTimeLeft;
        synchronized (dotTimer) {
            if (dotTimer.configured && !dotTimer.isUnlimited()) {
                dotTimer.leftTimeMillis = leftTime * 1000L;
            }
        }
        dotTimer.setDuration(0L);
        antiAddiction.quitProcess(2, false);
        RoleSession sessionManager = antiAddiction.sessionManager;
        GameEvent currentEvent = sessionManager.currentEvent;
        // && binds tighter than ||, so floatEnabled (the automatic timeout alert) alone is enough
        // to show the dialog.
        if (currentEvent != null && currentEvent.type == GameEventType.ENTER || antiAddiction.config.floatEnabled) {
            antiAddiction.showNoTimeLeftDialogInner();
        } else {
            antiAddiction.notifyGameTimeout();
        }
    }
}
