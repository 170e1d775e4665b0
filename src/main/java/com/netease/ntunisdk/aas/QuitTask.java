/*
 * Turns the session's current event, which must not be null, into a QUIT event with the given
 * reason, submits a copy and then clears the current event.
 */
package com.netease.ntunisdk.aas;

public final class QuitTask implements Runnable {
    public final RoleSession session;
    public final int reason;

    public QuitTask(RoleSession session, int reason) {
        this.session = session;
        this.reason = reason;
    }

    @Override
    public final void run() {
        GameEvent currentEvent = session.currentEvent;
        // A TIMING event becomes QUIT in place and keeps its online time; any other type is
        // replaced by a new QUIT event with zero time.
        if (currentEvent.type == GameEventType.TIMING) {
            currentEvent.type = GameEventType.QUIT;
        } else {
            session.currentEvent = new GameEvent(GameEventType.QUIT, currentEvent);
            session.currentEvent.setOnlineTime(0L);
        }
        session.currentEvent.setQuitReason(reason);
        session.eventQueue.execute(session.currentEvent.copy(), new QuitCallback(this));
        session.currentEvent = null;
    }
}
