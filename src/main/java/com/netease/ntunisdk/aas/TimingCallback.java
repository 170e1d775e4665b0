/*
 * Handles the reply to a timing report sent by TimingStartTask. Null replies, and replies that are
 * not a TIMING event for the current role, are ignored. Otherwise the role enter SN goes onto the
 * session's current event, the timer's target is moved and the listener gets onTimingSuccess;
 * failures go to handleErrorCode.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;
import com.netease.ntunisdk.aas.net.GameStateResponse;
import com.netease.ntunisdk.aas.wigdet.AasLog;

public final class TimingCallback implements EventExecuteListener {
    public final TimingStartTask owner;

    public TimingCallback(TimingStartTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onEventSuccess(GameEvent event, ApiResponse2 response) {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "timing onFinish"), new Object[]{response});
        if (response == null) {
            return;
        }
        if (!owner.session.isEventForCurrentRole(event) || event.type != GameEventType.TIMING) {
            return;
        }
        GameEvent currentEvent = owner.session.currentEvent;
        // A timing reply is assumed to be a GameStateResponse; the cast throws otherwise.
        GameStateResponse stateResponse = (GameStateResponse) response;
        // currentEvent is the fresh TIMING event that TimingStartTask installed after sending, so
        // NextTimingTask later finds this SN on it.
        currentEvent.setRoleEnterSN(stateResponse.roleEnterSn);

        DotTimer dotTimer = DotTimerHolder.DOT_TIMER;
        long leftTime = stateResponse.onlineTimeLeft;
        synchronized (dotTimer) {
            if (dotTimer.configured && !dotTimer.isUnlimited()) {
                // Example: 600 seconds left with leftTimeMillis 5000 gives a target of 605000 ms.
                dotTimer.targetTimeMillis = leftTime * 1000L + dotTimer.leftTimeMillis;
            }
        }

        owner.session.listener.onTimingSuccess(event, stateResponse);
    }

    @Override
    public final boolean onEventFailure(GameEvent event, int errorCode, String message, int submessage) {
        return owner.session.handleErrorCode(event, errorCode, message, submessage);
    }
}
