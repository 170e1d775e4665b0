/*
 * Completion handler for one NetTask in an EventQueue. On success it reports the event and takes
 * the next task. If that task relies on a role SN, it updates it from this GameStateResponse, or,
 * when no SN came back, completes the related tasks with a null response. It then runs the next
 * task on EventQueue.executor. On error the listener decides whether the queue halts or moves on,
 * and owner.running changes under the owner's lock.
 */
package com.netease.ntunisdk.aas;

import android.text.TextUtils;

import com.netease.ntunisdk.aas.net.ApiResponse2;
import com.netease.ntunisdk.aas.net.GameStateResponse;
import com.netease.ntunisdk.aas.net.NetTask;
import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.core.logs.Logger;

public final class EventExecuteCallback {
    public final EventQueue owner;
    public final GameEvent event;
    public final EventExecuteListener listener;

    public EventExecuteCallback(EventQueue owner, GameEvent event, EventExecuteListener listener) {
        this.owner = owner;
        this.event = event;
        this.listener = listener;
    }

    public void onSuccess(ApiResponse2 response) {
        Logger log = AasLog.logger;
        log.d(AasLog.formatLog("AAS-Core", "execute success"), event, response);
        // The listener is called before taking the lock.
        listener.onEventSuccess(event, response);
        synchronized (owner) {
            owner.running = (NetTask) owner.pending.poll();
            NetTask pairedNext = owner.running;
            if (pairedNext == null) return;
            // Only a GameStateResponse carries the roleEnterSn that a dependent event can take
            // over.
            boolean relyOnRoleSN = pairedNext.event != null
                    && pairedNext.event.isRelyOnRoleSN()
                    && response instanceof GameStateResponse;
            String serverSN = relyOnRoleSN ? ((GameStateResponse) response).roleEnterSn : null;
            log.i(AasLog.formatLog("AAS-Core", "execute poll event=" + event.type
                    + " relyOnRoleSN=" + relyOnRoleSN
                    + " roleSN=" + (TextUtils.isEmpty(serverSN) ? "empty" : serverSN)));
            if (relyOnRoleSN) {
                if (!TextUtils.isEmpty(serverSN)) {
                    // Lets the next event take what it needs from the finished event and its
                    // response before it runs.
                    pairedNext.event.update(event, (GameStateResponse) response);
                } else {
                    // Without a role SN, the related queued events are completed without a response.
                    while (owner.running != null && owner.running.event != null
                            && owner.running.event.isRelevant(event)) {
                        listener.onEventSuccess(owner.running.event, null);
                        owner.running = (NetTask) owner.pending.poll();
                        if (owner.running == null) return;
                    }
                }
            }
            if (owner.running != null) {
                EventQueue.executor.execute(owner.running);
            }
        }
    }

    public void onError(int code, String msg, int eventType) {
        synchronized (owner) {
            // A true result leaves running null and starts nothing, which halts the queue. A false
            // result skips the failed task and goes on to the next.
            if (listener.onEventFailure(event, code, msg, eventType)) {
                AasLog.logger.i(AasLog.formatLog("AAS-Core", "stop the AntiExecutor queue"));
                owner.running = null;
            } else {
                String warn = "skip the error, execute next task code=" + code + " msg=" + msg;
                AasLog.logger.w(AasLog.formatLog("AAS-Core", warn));
                owner.running = (NetTask) owner.pending.poll();
                owner.executeNext(listener);
            }
        }
    }
}
