/*
 * Runs on the UI thread to pause timing and show a countdown toast. It writes the remaining time
 * and a ManagerHolder listener into the AntiAddiction's shared CountdownInfo. If time is left and
 * a message exists, it queues a CountdownToastContent on ToastManager's static queue handler and
 * schedules processing.
 */
package com.netease.ntunisdk.aas;

import android.text.TextUtils;

import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.aas.wigdet.CountdownInfo;
import com.netease.ntunisdk.aas.wigdet.CountdownToastContent;
import com.netease.ntunisdk.aas.wigdet.toast.ToastManager;
import com.netease.ntunisdk.aas.wigdet.toast.ToastQueueHandler;

public final class CountDownToastTask implements Runnable {
    public final CountDownTask owner;

    public CountDownToastTask(CountDownTask countDownTask) {
        this.owner = countDownTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Timing is paused even when the toast is skipped below because the time is zero or the
        // message is empty.
        this.owner.addiction.timingPaused = true;
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "showCountDownToast leftTime=" + this.owner.leftTime));
        CountDownTask countDownTask = this.owner;
        AntiAddiction addiction = countDownTask.addiction;
        CountdownInfo countdownInfo = addiction.countdownInfo;
        countdownInfo.leftTime = countDownTask.leftTime;
        countdownInfo.listener = new ManagerHolder(this);
        String message = countDownTask.message;
        // 40dp converted to pixels
        int marginPx = (int) (addiction.gameActivity.getResources().getDisplayMetrics().density * 40.0F + 0.5F);
        if (countdownInfo.leftTime > 0L && !TextUtils.isEmpty(message)) {
            // The instance is discarded, and the static queueHandler read next may still be null,
            // in which case nothing is queued.
            new ToastManager(countdownInfo.activity);
            CountdownToastContent content = new CountdownToastContent(countdownInfo, marginPx, message);
            ToastQueueHandler queueHandler = ToastManager.queueHandler;
            if (queueHandler != null) {
                // drop the oldest entry when the queue is full
                if (!queueHandler.queue.offer(content)) {
                    queueHandler.queue.poll();
                    queueHandler.queue.offer(content);
                }
                ToastQueueHandler currentHandler = ToastManager.queueHandler;
                // The scheduled flag stops a second delayed message 1 from being posted while it
                // stays set.
                if (!currentHandler.scheduled) {
                    currentHandler.scheduled = true;
                    currentHandler.sendEmptyMessageDelayed(1, 300L);
                }
            }
        }
    }
}
