/*
 * Builds a QUERY event for the session's current role and submits it through the session's event
 * queue, with QueryCallback routing the result back to the session.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.wigdet.AasLog;

public final class QueryTask implements Runnable {
    public final RoleSession session;

    public QueryTask(RoleSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "onQuery init done, ready to execute"));

        GameEvent gameEvent = new GameEvent(GameEventType.QUERY, session.currentRole);
        session.eventQueue.execute(gameEvent, new QueryCallback(this));
    }
}
