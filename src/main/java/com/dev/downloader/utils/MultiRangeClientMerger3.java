/*
 * Walks the group's item tasks in list order and grows a run while each next task continues the
 * previous byte range of the same URL; the run closes when a task doesn't. Closing marks the run's
 * first task Parent with the range offset-end, wraps it in a ClientMergeItemTask at its old index
 * and points each child at that wrapper. A run without children is left as it was, and child tasks
 * keep their places in the list.
 */
package com.dev.downloader.utils;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.ClientMergeItemTask;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Merge mode ("mergemode"): files that are adjacent parts of one URL ("offset" and "size") are
 * fetched with one range request of at most "mergemax" bytes. The first file of a run becomes its
 * Parent (a ClientMergeItemTask in its place); the others become its Children, which wait for it.
 */
public class MultiRangeClientMerger3 {
    public static void process(GroupTask groupTask) {
        if (!groupTask.base.mergemode) {
            return;
        }
        List<ItemTask> tasks = groupTask.itemTasks;
        int parentIndex = -1;
        long end = 0;
        for (int i = 0; i < tasks.size(); i++) {
            ItemTask task = tasks.get(i);
            DownFile file = task == null ? null : task.downFile;
            // Only a task in state -100 with no finish state and a known positive range can start
            // or join a run.
            boolean mergeable = file != null && -100 == task.state && task.finishState == null
                    && file.offset >= 0 && file.size() > 0;
            ItemTask parent = parentIndex < 0 ? null : tasks.get(parentIndex);
            if (mergeable && parent != null && file.targeturl.equals(parent.downFile.targeturl)
                    && file.offset == end + 1 && end + file.size() + 1 - parent.downFile.offset <= groupTask.base.mergemax) {
                task.multiRangeState = MultiRangeState.Child;
                parent.multiChildTasks.add(task);
                end += file.size();
                continue;
            }
            close(tasks, parentIndex, end);
            parentIndex = mergeable ? i : -1;
            if (mergeable) {
                task.multiChildTasks = new ArrayList<>();
                end = file.offset + file.size() - 1;
            }
        }
        close(tasks, parentIndex, end);
    }

    private static void close(List<ItemTask> tasks, int parentIndex, long end) {
        ItemTask parent = parentIndex < 0 ? null : tasks.get(parentIndex);
        if (parent == null) {
            return;
        }
        if (parent.multiChildTasks.isEmpty()) {
            parent.multiChildTasks = null;
            return;
        }
        parent.multiRangeState = MultiRangeState.Parent;
        parent.multiRange = parent.downFile.offset + "-" + end;
        ClientMergeItemTask merged = new ClientMergeItemTask(parent);
        for (ItemTask child : merged.multiChildTasks) {
            child.mergeParent = merged;
        }
        tasks.set(parentIndex, merged);
        merged.print();
    }
}
