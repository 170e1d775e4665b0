/*
 * Drains a bounded queue of countdown toasts on the main looper, taking one toast per message 1
 * and spacing the toasts by the toast duration.
 */
package com.netease.ntunisdk.aas.wigdet.toast;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.netease.ntunisdk.aas.AASConfig;
import com.netease.ntunisdk.aas.wigdet.CountdownToastContent;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Shows queued toasts one at a time on the main thread. Message 1 shows the next toast; while more
 * are queued, the next message 1 follows when the shown toast ends. scheduled is true while a
 * message 1 is pending.
 */
public final class ToastQueueHandler extends Handler {
    public static final int MAX_QUEUED = 5;

    /**
     * Holds at most 5 toasts; ArrayBlockingQueue refuses an offer beyond that.
     */
    public final Queue<CountdownToastContent> queue = new ArrayBlockingQueue<>(MAX_QUEUED);
    public volatile boolean scheduled;

    public ToastQueueHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 1) {
            return;
        }
        CountdownToastContent content = queue.poll();
        // A toast that did not show (or a null poll) sends the next message with a 0 delay, so it
        // holds up the queue for no time.
        boolean shown = content != null && content.show();
        if (!queue.isEmpty()) {
            sendEmptyMessageDelayed(1, shown ? AASConfig.TOAST_DURATION_TIME : 0);
        } else {
            // Nothing is left and no follow-up message is posted, so scheduled now says that no
            // message 1 is pending.
            scheduled = false;
        }
    }
}
