/*
 * An item task that downloads one combined byte range on behalf of a parent task and its child
 * range tasks, then merges the result on the device. It takes the parent's file, range, children,
 * report and callback. While in the Parent state, it passes before-finish, finish and error
 * handling on to every child. On error it drops the Parent state and restarts itself and its
 * children separately, switching mirrors where needed. CDN byte statistics are summed over the
 * parent and all children.
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.OngoingTaskHub;
import com.dev.downloader.plugin.XyVodPlugin;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Response;

/**
 * 客户端串行下载好几段，然后在本机合并
 *
 */
public class ClientMergeItemTask extends ItemTask {

    /**
     * Inclusive byte length of multiRange, set once by the constructor.
     */
    public long taskSize = 0L;

    public ClientMergeItemTask(ItemTask parent) {
        super(parent.downFile, parent.groupRef.get());
        multiRangeState = parent.multiRangeState;
        multiRange = parent.multiRange;
        // The child list reference is assigned, not copied, so this task and the parent share the
        // same list object.
        multiChildTasks = parent.multiChildTasks;
        groupReport = parent.groupReport;
        callback = parent.callback;
        setTaskSize();
    }

    private void setTaskSize() {
        try {
            // multiRange is "start-end" with the end included, so "100-1099" gives taskSize 1000;
            // a null or malformed range leaves it 0.
            String[] ranges = multiRange.split("-");
            taskSize = Long.parseLong(ranges[1]) - Long.parseLong(ranges[0]) + 1;
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void onDealBeforeFinish() {
        // Children run their before-finish handling before this task's own, and only while in the
        // Parent state.
        if (MultiRangeState.Parent == multiRangeState) {
            for (ItemTask task : multiChildTasks) {
                task.onDealBeforeFinish();
            }
        }
        super.onDealBeforeFinish();
    }

    @Override
    public void onFinish() {
        // With mergefileblock, the task leaves the hub first and the children finish before its
        // own onFinish; without it, its own onFinish runs first and the children finish
        // afterwards.
        final boolean mergeFileBlock = downFile.base.mergefileblock;
        if (mergeFileBlock) {
            OngoingTaskHub.getInstance().remove(this);
        }

        if (!mergeFileBlock) {
            super.onFinish();
        }

        if (MultiRangeState.Parent == multiRangeState) {
            LogUtil.i(getClass().getSimpleName(), "onFinish - " + finishState);
            for (ItemTask task : multiChildTasks) {
                // Each child takes the merged request's HTTP code, so its finish reports that
                // code.
                task.httpCode = httpCode;
                task.onFinish();
            }
        }

        if (mergeFileBlock) {
            super.onFinish();
        }
    }

    @Override
    public void onError() {
        if (MultiRangeState.Parent == multiRangeState) {
            LogUtil.w(getClass().getSimpleName(), "onError - " + finishState);

            // 失败切下mirror试试
            ConfigModel3 configModel = downFile.base.config;
            // The original index is captured before switching, so only children still on that same
            // mirror get moved; when configModel is null, the index becomes -1.
            final short oriMirrorIndex = downFile.getMirrorIndex();
            downFile.setMirrorIndex(configModel == null ? -1 : configModel.changeIndex(downFile.targeturl, oriMirrorIndex, downFile.mirrorBit));

            // Dropping the Parent state makes this task retry only its own range, and makes later
            // Parent-guarded loops skip the child list that is cleared below.
            multiRangeState = MultiRangeState.None;
            bytes = null;
            downFile.resetSingleMergeFile();
            restartWithState();
            // 遍历分块，delete并重新重启
            for (ItemTask task : multiChildTasks) {
                // 未开启mergefileblock且分块已下载成功时无需重新下载，直接onFinish
                if (!downFile.base.mergefileblock && ErrorState.Success == task.finishState) {
                    task.onFinish();
                } else {
                    // 当前分块切mirror，注意这里由于是多个分块，oriMirrorIndex只是parentTask切换前的mirror
                    if (oriMirrorIndex == task.downFile.getMirrorIndex()) {
                        task.downFile.setMirrorIndex(configModel == null ? -1 : configModel.changeIndex(task.downFile.targeturl,
                                oriMirrorIndex, task.downFile.mirrorBit));
                    }
                    task.multiRangeState = MultiRangeState.None;
                    task.downFile.tryDeleteTmp();
                    task.bytes = null;
                    task.restartWithState();
                }
            }
            // Children have all been restarted or finished as independent tasks by now, so the
            // list is released.
            multiChildTasks = null;
        } else {
            super.onError();
        }
    }

    @Override
    protected void markCdnDownloadedSize(Response response) {
        // For a merged parent, the CDN size is the parent's bytesRead plus every child's, recorded
        // under the response host; PCDN-tagged responses are not counted as CDN. Example: parent
        // 500, children 300 and 200 gives 1000.
        if (MultiRangeState.Parent == multiRangeState) {
            if (groupReport != null && null != groupReport.cdnStatistics
                    && !XyVodPlugin.getInstance().isXySdkStream(response)) {
                // 分块
                long totalSize = bytesRead;
                for (ItemTask task : multiChildTasks) {
                    totalSize += task.bytesRead;
                }
                groupReport.cdnStatistics.markSize(response.request().url().host(), totalSize);
            }
        } else {
            super.markCdnDownloadedSize(response);
        }
    }

    /**
     * Logs the same inclusive length that setTaskSize computes; a null range logs nothing, and a
     * malformed one is silently ignored.
     */
    public void print() {
        try {
            if (multiRange != null) {
                String[] ranges = multiRange.split("-");
                long size = Long.parseLong(ranges[1]) - Long.parseLong(ranges[0]) + 1;
                LogUtil.i("Merger", "size after merge: " + size);
            }
        } catch (Throwable e) {
            // ignore
        }
    }
}
