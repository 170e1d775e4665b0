/*
 * Cancels a group's item tasks after an exception and reports the outcome once. In normal mode it
 * cancels every item task, rebuilds the group's fail and finish counters, then finishes the whole
 * task through the callback. In append mode it cancels only the appended tasks and adds their
 * failures. A SpaceNotEnough error ends the task, and a LinkError ends just the segment. Counter
 * updates happen under the group's itemTasksLock; callbacks run after the lock is released.
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.utils.LogUtil;

public class ExceptionCancelTask {
    private static final String TAG = "ExceptionCancelTask";
    private final GroupTask groupTask;
    private final GroupTask.StatePlusCallback stateCallback;

    ExceptionCancelTask(GroupTask groupTask, GroupTask.StatePlusCallback stateCallback) {
        this.groupTask = groupTask;
        this.stateCallback = stateCallback;
    }

    /**
     * In append mode, only SpaceNotEnough and LinkError produce a callback; other states cancel
     * the tasks silently.
     */
    void cancelForException(ErrorState callbackErrorState, ErrorState itemTaskErrorState) {
        if (!groupTask.base.appendmode) {
            boolean exceptionCancelForException;
            synchronized (groupTask.itemTasksLock) {
                exceptionCancelForException = normalCancelForException(itemTaskErrorState);
            }

            if (exceptionCancelForException) {
                // 非追加模式才callback
                if (null != stateCallback) {
                    stateCallback.callbackAdapter.cbFinish(null, callbackErrorState);
                    groupTask.taskDone();
                }
            }
        } else {
            boolean appendCancelForException;
            synchronized (groupTask.itemTasksLock) {
                appendCancelForException = appendCancelForException(itemTaskErrorState);
            }

            if (appendCancelForException && null != stateCallback) {
                switch (itemTaskErrorState) {
                    case SpaceNotEnough:
                        stateCallback.callbackAdapter.cbFinish(null, callbackErrorState);
                        groupTask.taskDone();
                        break;
                    case LinkError:
                        // A LinkError is reported as AppendCancelForNetwork and ends the current
                        // segment rather than calling taskDone.
                        stateCallback.callbackAdapter.cbFinish(null, ErrorState.AppendCancelForNetwork);
                        groupTask.onSegmentEnd(ErrorState.AppendCancelForNetwork);
                        break;
                }
            }
        }
    }

    private boolean normalCancelForException(ErrorState itemTaskErrorState) {
        if (null != groupTask.itemTasks && groupTask.itemTasks.size() > 0) {
            // State 12 marks the group as already cancelled, so a repeat call returns false and
            // the finish callback fires only once.
            if (12 == groupTask.state) {
                return false;
            }
            groupTask.state = 12;
            for (ItemTask itemTask : groupTask.itemTasks) {
                if (itemTask == null) {
                    continue;
                }

                itemTask.cancel();
                itemTask.finishState = itemTaskErrorState;
            }

            // Expected finishes are segmentCnt plus current item tasks, and failures are whatever
            // expected finishes did not succeed. Example: segmentCnt 2, 3 tasks, 4 successes gives
            // expected 5 and failed 1.
            int expectedCount = calculateExpectedCount(groupTask.segmentCnt, groupTask.itemTasks.size());
            int successCount = groupTask.sucCnt.get();
            if (successCount > expectedCount) {
                LogUtil.e(TAG, "success count exceeds expected count: success=" + successCount
                        + ", expected=" + expectedCount);
            }
            int failedCount = calculateFailedCount(expectedCount, successCount);
            groupTask.failCnt.set(failedCount);
            groupTask.finishCnt.set(expectedCount);
            return true;
        }
        return false;
    }

    /**
     * Floors at 0, so more successes than expected never gives a negative fail count.
     */
    static int calculateFailedCount(int expectedCount, int successCount) {
        return Math.max(0, expectedCount - successCount);
    }

    /**
     * Success is counted before finishState is overwritten in the same loop step. Example: 5
     * appended tasks with 2 successes adds 3 failures. With an empty list it returns true without
     * setting state 12.
     */
    private boolean appendCancelForException(ErrorState groupTaskErrorState) {
        if (12 != groupTask.state) {
            if (null != groupTask.appendedItemTasks && groupTask.appendedItemTasks.size() > 0) {
                groupTask.state = 12;
                int successCount = 0;
                for (ItemTask itemTask : groupTask.appendedItemTasks) {
                    if (ErrorState.Success == itemTask.finishState) {
                        successCount++;
                    }

                    itemTask.cancel();
                    itemTask.finishState = groupTaskErrorState;
                }
                groupTask.failCnt.addAndGet(groupTask.appendedItemTasks.size() - successCount);
            }
            return true;
        }
        return false;
    }

    static int calculateExpectedCount(int segmentCnt, int itemTasksCnt) {
        // The sum is done in long so that two large counts cannot wrap negative; it is clamped to
        // Integer.MAX_VALUE, so MAX_VALUE plus 1 gives MAX_VALUE.
        long expectedCount = (long) segmentCnt + itemTasksCnt;
        if (expectedCount > Integer.MAX_VALUE) {
            expectedCount = Integer.MAX_VALUE;
        }
        return (int) expectedCount;
    }
}
