/*
 * Keeps the role that is playing, its login SN and the event being accumulated, and drives enter,
 * quit and error handling around the shared DotTimer. doEnter closes a running TIMING event as a
 * QUIT before EnterRoleTask starts the new role. quit stamps the online time and hands over to
 * QuitTask. Query and timing callbacks route failures into handleErrorCode, which updates the role
 * and maps server codes to QuitReason errors on the listener.
 */
package com.netease.ntunisdk.aas;

import android.text.TextUtils;

import com.netease.ntunisdk.aas.wigdet.AasLog;

/**
 * 当前角色的防沉迷会话，负责向 AAS 提交事件并处理返回的错误码
 */
@SuppressWarnings("unused")
public final class RoleSession {
    /**
     * Queue through which events are executed or offered; codes 200 and 400 clear it.
     */
    public GameEventQueue eventQueue;
    /**
     * Typed as AntiAddiction but used through AASListener; handleErrorCode skips its callbacks
     * when it is null.
     */
    public AntiAddiction listener;
    /**
     * Last non-empty clientLoginSN; a role that enters without one keeps the previous value.
     */
    public String loginSN;
    /**
     * Event being accumulated; null when nothing is in flight. It is cleared by doEnter, QuitTask
     * and codes 200 and 400.
     */
    public GameEvent currentEvent;
    public GameRole currentRole;
    public boolean isPaused;
    public boolean started;

    public RoleSession() {
        eventQueue = new GameEventQueue();
    }

    public final void enter(GameRole gameRole) {
        try {
            doEnter(gameRole);
        } catch (Exception e) {
            AasLog.logger.w(AasLog.formatLog("AAS-Core", "enter failed"));
            AasLog.logger.logStackTrace(e);
        }
    }

    public final void doEnter(GameRole gameRole) {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "enter call"), new Object[]{gameRole});
        DotTimer dotTimer = DotTimerHolder.DOT_TIMER;
        // The timer is stopped first, so the online time it reports belongs to the event being
        // closed.
        long onlineTime = dotTimer.pauseTimer();
        currentRole = gameRole;
        if (currentRole != null && !TextUtils.isEmpty(currentRole.clientLoginSN)) {
            loginSN = currentRole.clientLoginSN;
        }
        // A null role only clears currentRole; the current event stays and no enter is sent.
        if (currentRole == null) {
            return;
        }
        // A running TIMING event of the previous role is closed as a QUIT with the timer's time
        // and only offered to the queue, not executed here.
        if (currentEvent != null && currentEvent.type == GameEventType.TIMING) {
            currentEvent.type = GameEventType.QUIT;
            currentEvent.setOnlineTime(onlineTime);
            eventQueue.offerEvent(currentEvent.copy());
        }
        currentEvent = null;
        new EnterRoleTask(this, gameRole).run();
    }

    public final boolean isEventForCurrentRole(GameEvent command) {
        if (command == null || currentRole == null) {
            return false;
        }
        GameEventType commandType = command.type;
        // Only QUIT, TIMING and ENTER carry a role; roleId is compared null-safely with
        // TextUtils.equals.
        if (commandType != GameEventType.QUIT && commandType != GameEventType.TIMING && commandType != GameEventType.ENTER) {
            return false;
        }
        return command.aid == currentRole.aid && TextUtils.equals(command.roleId, currentRole.roleId);
    }

    public final void quit(int quitReason, boolean isLogoutQuit) {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "quit call reason=" + quitReason), new Object[]{currentEvent, currentRole});
        DotTimer dotTimer = DotTimerHolder.DOT_TIMER;
        // The timer is stopped even when there is no event to quit.
        long onlineTime = dotTimer.pauseTimer();
        if (currentEvent == null) {
            return;
        }
        GameEventType currentEventType = currentEvent.type;
        // Only a TIMING or ENTER event is quit. QuitTask keeps this online time for a TIMING
        // event, but an ENTER-based quit is sent with zero.
        if (currentEventType == GameEventType.TIMING || currentEventType == GameEventType.ENTER) {
            if (isLogoutQuit && this.isEventForCurrentRole(currentEvent)) {
                AasLog.logger.d(AasLog.formatLog("AAS-Core", "clear current role in aas"));
                currentRole = null;
            }

            currentEvent.setOnlineTime(onlineTime);
            new QuitTask(this, quitReason).run();
        }
    }

    public final boolean handleErrorCode(GameEvent event, int errorCode, String message, int submessage) {
        if (event == null) {
            return false;
        }
        // errors of the real name check event are not handled here
        if (event.type == GameEventType.IS_NEED_REALNAME) {
            return false;
        }
        // Code 400 is handled for any event; other codes only when the event is relevant to the
        // current one.
        if (400 != errorCode && (currentEvent == null || !currentEvent.isRelevant(event))) {
            return false;
        }

        if (currentRole != null) {
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "setRealNameStatus realNameStatus=" + submessage));
            currentRole.authState = submessage;
            // Each handled code stores submessage as authState. 200 marks the role as not needing
            // AAS, while 405 sets realnameChecked and falls through, so every code except 200
            // zeroes leftTime.
            switch (errorCode) {
                case 200:
                    currentRole.isNeedAAS = false;
                    break;
                case 405:
                    AasLog.logger.d(AasLog.formatLog("AAS-Core", "setHasRealname hasRealnameSet=true"));
                    currentRole.realnameChecked = true;
                default:
                    AasLog.logger.d(AasLog.formatLog("AAS-Core", "setLeftTime leftTime=0"));
                    currentRole.leftTime = 0;
                    break;
            }
        }

        AASListener listener = this.listener;
        switch (errorCode) {
            case 100:
                if (listener != null) {
                    listener.onAASError(event, QuitReason.USER_LOGOUT, message);
                }
                return true;
            case 200:
                currentEvent = null;
                eventQueue.clearQueue();
                if (listener != null) {
                    listener.onAASError(event, QuitReason.STOP_AAS, message);
                }
                return true;
            // 400 resets the queue and reports the event JSON via onResetData, then raises a
            // NORMAL error only if the role still needs AAS.
            case 400:
                currentEvent = null;
                eventQueue.clearQueue();
                String gameEventString = event.toJson();
                AasLog.logger.i(AasLog.formatLog("AAS-Core", "Reset Event Queue"));
                if (listener != null) {
                    listener.onResetData(gameEventString);
                }
                if (listener != null) {
                    if (currentRole != null && currentRole.isNeedAAS) {
                        listener.onAASError(event, QuitReason.NORMAL, message);
                        return true;
                    }
                }
                return true;
            case 402:
                if (listener != null) {
                    listener.onAASError(event, QuitReason.FORCE_REAL_NAME, message);
                }
                return true;
            case 401:
            case 403:
            case 404:
            case 405:
            case 406:
            case 420:
                if (listener != null) {
                    listener.onAASError(event, QuitReason.TIME_OUT_FOR_AAS, message);
                }
                return true;
        }
        // 其余错误码统一按正常退出来处理
        if (listener != null) {
            listener.onAASError(event, QuitReason.NORMAL, message);
        }
        return true;
    }
}
