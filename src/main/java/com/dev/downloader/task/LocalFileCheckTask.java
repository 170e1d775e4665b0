/*
 * Checks whether an item task list is already fully downloaded on disk, and marks each finished
 * item done with Via.Disk along the way. Cancellation works by generation: check records
 * cancelGeneration at entry and stops once cancel has bumped it or the group should stop.
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.Via;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.thread.CommonThreads;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class LocalFileCheckTask {

    public static final ExecutorService LocalFileCheckExecutor = CommonThreads.getInstance().getExecutor();

    private final AtomicInteger cancelGeneration = new AtomicInteger(0);

    public boolean check(GroupTask groupTask) {
        return check(groupTask, groupTask.itemTasks);
    }

    public boolean check(GroupTask groupTask, List<ItemTask> itemTasks) {
        int generation = cancelGeneration.get();
        BaseModel base = groupTask.base;
        // Renew and RAM-mode jobs, and a null list, never count as done locally.
        if (base.isrenew || base.rammode || itemTasks == null) {
            return false;
        }
        ReportInfo reportInfo = groupTask.reportInfo;
        int okCnt = 0;
        for (ItemTask itemTask : itemTasks) {
            if (isCanceled(generation, groupTask)) {
                break;
            }
            if (itemTask == null) {
                continue;
            }
            DownFile downFile = itemTask.downFile;
            if (downFile.dlFinished()) {
                okCnt++;
                if (reportInfo != null) {
                    reportInfo.localCheckCnt++;
                }
                itemTask.via = Via.Disk;
                if (0 >= itemTask.bytesTotal) {
                    itemTask.bytesTotal = downFile.fmFileLength();
                }
                itemTask.taskAlreadyDone();
            }
        }
        // True only if the check was not canceled and every entry finished. A null entry counts
        // against the result, and finished items stay marked even when the result is false, as
        // with 2 of 3.
        return !isCanceled(generation, groupTask) && itemTasks.size() == okCnt;
    }

    public void cancel() {
        cancelGeneration.incrementAndGet();
    }

    private boolean isCanceled(int generation, GroupTask groupTask) {
        return generation != cancelGeneration.get() || groupTask.shouldStop();
    }

    public static boolean checkDl(DownFile downFile) {
        BaseModel base = downFile.base;
        // Single-file form that also excludes list-type jobs and does not mark any task.
        return !base.isrenew && !base.isListType() && !base.rammode && downFile.dlFinished();
    }
}
