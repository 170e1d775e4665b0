/*
 * As a Runnable, the caller picks the thread it runs on; run only starts the load, and the result
 * goes to a QueryDelegateCallback bound to the same session.
 */
package com.netease.ntunisdk.aas;

/**
 * Starts a session: the events saved by an earlier run are loaded and sent again. Their failures go
 * to the session's error handling.
 */
public final class SessionInitTask implements Runnable {
    public final RoleSession session;

    public SessionInitTask(RoleSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        session.eventQueue.loadEvents(new QueryDelegateCallback(session));
    }
}
