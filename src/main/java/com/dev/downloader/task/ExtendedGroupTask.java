/*
 * Runs one download job as a sequence of batches: the job JSON is split once into sub-objects, and
 * each batch runs as a full set of item tasks before the next one is built. getProcessedJsonObject
 * hands out the batch at childIndex. taskDone advances childIndex, folds the finished batch's byte
 * counters into the group totals, builds the next batch's item tasks and starts their HEAD
 * requests, and the last HEAD to finish calls taskContinue. itemTasks is swapped only under
 * itemTasksLock, and tasks are started outside the lock from a snapshot.
 */
package com.dev.downloader.task;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.HeadDoneCallback;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.MultiRangeClientMerger3;
import com.dev.downloader.utils.PlMirrorDistribution5;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ExtendedGroupTask extends GroupTask {

    /**
     * Batches in run order. The array is built once on first use and never rebuilt, so later calls
     * ignore their argument; totalCnt stays 0 if splitting threw.
     */
    private JSONObject[] splitedJsonObjects;
    private int totalCnt;
    /**
     * Index of the running batch; only taskDone advances it, and only under itemTasksLock.
     */
    private int childIndex = 0;

    public ExtendedGroupTask(JSONObject jsonObject, DownloadJobCallback callback) {
        super(jsonObject, callback);
    }

    @Override
    protected StatePlusCallback newCallback() {
        StatePlusCallback callbackPlus = super.newCallback();
        // The parent's callback, with base.dltSize handed to its adapter through
        // manuallySetCalculateSize instead of a computed size.
        callbackPlus.callbackAdapter.manuallySetCalculateSize(base.dltSize);
        return callbackPlus;
    }

    @Override
    protected JSONObject getProcessedJsonObject(JSONObject jsonObject) {
        if (splitedJsonObjects == null) {
            try {
                splitedJsonObjects = GroupTaskFactory.splitIfNeed(jsonObject);
                totalCnt = splitedJsonObjects.length;
                base.withBatch = true;
            } catch (Exception e) {
                e.printStackTrace();
                // If splitting fails, the whole job runs as one batch. Because totalCnt is still
                // 0, isGroupTaskProcessDone is true and the first taskDone ends the group.
                if (splitedJsonObjects == null) {
                    splitedJsonObjects = new JSONObject[]{jsonObject};
                }
            }
        }
        return splitedJsonObjects[childIndex];
    }

    @Override
    protected void taskContinueAfterCheck(List<ItemTask> itemTasks) {
        // Batch 0 is left entirely to the parent; only later batches are handled below.
        if (childIndex == 0) {
            super.taskContinueAfterCheck(itemTasks);
            return;
        }

        List<ItemTask> snapshotList;
        synchronized (itemTasksLock) {
            if (!canContinueWith(itemTasks)) {
                LogUtil.i(ExtendedGroupTask.class.getSimpleName(), "canceled, paused or local check result expired");
                return;
            }
            LogUtil.i(ExtendedGroupTask.class.getSimpleName(), "taskContinueAfterCheck");

            // Merging and mirror distribution run under the lock so taskDone cannot swap itemTasks
            // while they work on this group. The list they leave is then captured as the snapshot.
            MultiRangeClientMerger3.process(this);
            PlMirrorDistribution5.distribute(this);
            snapshotList = this.itemTasks;
        }
        GlobalOptions.print();
        // Tasks are started outside the lock. canContinueWith is re-checked on every step so a
        // cancel or pause stops further starts, and tasks whose state is 12 are not started.
        for (ItemTask itemTask : snapshotList) {
            if (!canContinueWith(snapshotList)) {
                break;
            }
            if (itemTask != null && 12 != itemTask.state) {
                itemTask.startTask(ramLimit);
            }
        }
        lcf = null;
    }

    @Override
    protected boolean isGroupTaskProcessDone() {
        // True while the last batch runs: with totalCnt 3 it turns true once childIndex reaches 2.
        return childIndex >= totalCnt - 1;
    }

    @Override
    void taskDone() {
        boolean callSuper = false;
        List<ItemTask> itemTaskList = null;
        synchronized (itemTasksLock) {
            // A stopped group, or a finished last batch, falls through to the parent's taskDone
            // after the lock is released.
            if (shouldStop()) {
                callSuper = true;
            } else {
                childIndex++;
                if (childIndex >= totalCnt) {
                    callSuper = true;
                } else {
                    List<ItemTask> oldList = itemTasks;
                    for (ItemTask itemTask : oldList) {
                        if (itemTask == null) {
                            continue;
                        }
                        if (0 == itemTask.state) {
                            normalizedBytes += itemTask.bytesRead;
                        }
                        // Unchecked tasks count at 95 percent, multiplied before dividing so
                        // integer math keeps precision: 1999 bytes read gives 189905 / 100 = 1899.
                        callbackBytes += itemTask.checkSuc ? itemTask.bytesRead : itemTask.bytesRead * 95 / 100;
                        callbackBytesTransfer += itemTask.bytesTransfer;
                    }
                    if (reportInfo != null) {
                        reportInfo.appendBatch();
                    }
                    this.segmentCnt += oldList.size();
                    LinkedList<ItemTask> newList = null;
                    try {
                        // Builds the next batch's tasks. If this throws, itemTasks keeps the old
                        // list and the group ends.
                        List<DownFile> downFileList = DownFile.newInstances(base, getProcessedJsonObject(null));
                        newList = new LinkedList<ItemTask>();
                        if (!downFileList.isEmpty()) {
                            for (DownFile downFile : downFileList) {
                                ItemTask itemTask = new ItemTask(downFile, this);
                                itemTask.setCallback(stateCallback);
                                itemTask.groupReport = reportInfo;
                                newList.add(itemTask);
                            }
                        }
                        this.itemTasks = newList;
                        itemTaskList = newList;
                    } catch (Exception e) {
                        e.printStackTrace();
                        callSuper = true;
                    }
                }
            }
        }
        if (callSuper) {
            super.taskDone();
            return;
        }
        if (itemTaskList == null) {
            return;
        }

        final List<ItemTask> headTasks = itemTaskList;
        HeadDoneCallback headDoneCallback = new HeadDoneCallback() {
            private final AtomicInteger cnt = new AtomicInteger(0);
            @Override
            public void onDone() {
                // Each HEAD completion bumps the counter, and only the completion that makes it
                // equal to the batch size calls taskContinue. If the start loop breaks early, the
                // count never gets there and the batch is not continued.
                if (0 == cnt.incrementAndGet() - headTasks.size() && canContinueWith(headTasks)) {
                    taskContinue();
                }
            }
        };
        for (ItemTask itemTask : itemTaskList) {
            if (!canContinueWith(itemTaskList)) {
                break;
            }
            itemTask.startHead(headDoneCallback);
        }
    }
}
