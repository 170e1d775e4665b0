/*
 * Called once per ended item, by any item's thread. Under this object's lock it updates the
 * group's finish, success and fail counters and decides whether the batch or the job is over.
 * Then, outside the lock, it reports the job's end to the callback and always hands control back
 * to groupTask.taskDone().
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.utils.LogUtil;

/**
 * Counts the ends of a group's items. When every item of the current batch has ended, the job
 * ends (Success, JobFailDone when a file failed, JobCancel when canceled) or, for a batched job,
 * the next batch starts. An append-mode job folds each end into its segment instead, and ends
 * only once canceled with nothing left. A job stopped by an exception (no network, no space)
 * is ended by ExceptionCancelTask, so item ends after that count for nothing.
 */
class DoneProcessTask {
    private static final String TAG = "DoneProcessTask";
    private final GroupTask groupTask;
    private final GroupTask.StatePlusCallback stateCallback;
    /**
     * Set once a job end is chosen; every later call returns at once, so the finish callback fires
     * at most once.
     */
    private boolean jobEnded;

    DoneProcessTask(GroupTask groupTask, GroupTask.StatePlusCallback stateCallback) {
        this.groupTask = groupTask;
        this.stateCallback = stateCallback;
    }

    /**
     * task null: no item ended, but the job may be over (an append-mode job just canceled). The
     * job's end and the next batch run outside the lock, since the next batch takes the group's
     * lock, which a cancel holds while it ends items here.
     */
    void taskDone(ItemTask task, ErrorState errorState) {
        ErrorState end = null;
        synchronized (this) {
            if (jobEnded) {
                return;
            }
            if (task != null) {
                groupTask.finishCnt.incrementAndGet();
                if (ErrorState.Success == errorState) {
                    groupTask.sucCnt.incrementAndGet();
                } else {
                    groupTask.failCnt.incrementAndGet();
                }
            }
            if (groupTask.base.appendmode) {
                groupTask.onOneItemEnd(task, errorState);
                if (!groupTask.appendedItemTasks.isEmpty()) {
                    return;
                }
                if (task != null) {
                    groupTask.onSegmentEnd(errorState);
                }
                if (!groupTask.didCancel()) {
                    return;
                }
                end = ErrorState.JobCancel;
            } else if (12 == groupTask.state && !groupTask.didCancel()) {
                return;
            } else if (groupTask.finishCnt.get() < groupTask.segmentCnt + groupTask.itemTasks.size()) {
                return;
            } else if (groupTask.didCancel()) {
                end = ErrorState.JobCancel;
            } else if (groupTask.isGroupTaskProcessDone()) {
                end = 0 == groupTask.failCnt.get() ? ErrorState.Success : ErrorState.JobFailDone;
            }
            jobEnded = end != null;
        }
        if (end == null) {
            LogUtil.i(TAG, "batch done: " + groupTask.finishCnt.get());
        } else {
            LogUtil.i(TAG, "job " + groupTask.base.downloadid + " ends: " + end);
            if (null != stateCallback) {
                stateCallback.callbackAdapter.cbFinish(null, end);
            }
        }
        groupTask.taskDone();
    }
}
