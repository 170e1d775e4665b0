/*
 * Runs network tasks for game events one at a time. enqueue wraps each event in a NetTask, appends
 * it to pending, and starts it only when nothing is running. executeNext hands the running task to
 * a single shared background thread, but first drops events that need a role SN that is still
 * empty, reporting them as successes with a null response and moving on. reset clears both the
 * running slot and the pending queue.
 */
package com.netease.ntunisdk.aas;

import android.text.TextUtils;

import com.netease.ntunisdk.aas.net.NetTask;
import com.netease.ntunisdk.aas.wigdet.AasLog;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EventQueue {
    public static final ExecutorService executor;

    public NetTask running;
    public final ArrayDeque<NetTask> pending;

    public final void executeNext(EventExecuteListener listener) {
        NetTask task = running;
        if (task == null) return;

        GameEvent event = task.event;
        // events that rely on a role SN are discarded while the SN is still empty
        if (event != null && event.isRelyOnRoleSN() && TextUtils.isEmpty(event.roleEnterSN)) {
            Object[] args = {event};
            String msg = AasLog.formatLog("AAS-Core", "executeIgnoreInvalidEvent discard");
            AasLog.logger.d(msg, args);
            listener.onEventSuccess(event, null);
            running = pending.poll();
            // The recursive call repeats the check on the next task and stops once pending is
            // empty and running is null.
            executeNext(listener);
            return;
        }
        // The executor is static and single-threaded, so tasks from every EventQueue instance run
        // one after another.
        executor.execute(this.running);
    }

    public final synchronized void enqueue(GameEvent event, EventExecuteListener listener) {
        Object[] args = new Object[]{event};
        String msg = AasLog.formatLog("AAS-Core", "execute offer");
        AasLog.logger.d(msg, args);

        NetTask task = new NetTask(event, new EventExecuteCallback(this, event, listener));
        pending.offer(task);

        // When a task is already running, the new one only waits in pending.
        if (running == null) {
            running = pending.poll();
            executeNext(listener);
        }
    }

    public static EventQueue instance;
    public final synchronized void reset() {
        running = null;
        pending.clear();
    }

    static {
        executor = Executors.newSingleThreadExecutor();
    }

    public EventQueue() {
        this.pending = new ArrayDeque<>();
    }

}
