/*
 * Registers each running item under the absolute path of its tmp file, so a second item aiming at
 * the same tmp file is refused.
 */
package com.dev.downloader.model;

import com.dev.downloader.exception.TaskAlreadyExistException;
import com.dev.downloader.task.ItemTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items being downloaded now, by the file they write; two items never write the same file.
 */
public class OngoingTaskHub {
    private static final OngoingTaskHub INSTANCE = new OngoingTaskHub();

    private final Map<String, ItemTask> ongoing = new ConcurrentHashMap<>();

    public static OngoingTaskHub getInstance() {
        return INSTANCE;
    }

    public void add(ItemTask task) throws TaskAlreadyExistException {
        // Keyed by the tmp file, so entries with different filepaths still clash when they share a
        // tmp file in the tmp dir.
        String key = task.downFile.tmpFile().getAbsolutePath();
        ItemTask other = ongoing.putIfAbsent(key, task);
        // Adding the same task twice is allowed; only a different task already under the key
        // throws.
        if (other != null && other != task) {
            throw new TaskAlreadyExistException("already downloading " + task.downFile.filepath);
        }
    }

    public void remove(ItemTask task) {
        // Removes the key only while it maps to this task, so a task that failed to add cannot
        // drop the owner's entry.
        ongoing.remove(task.downFile.tmpFile().getAbsolutePath(), task);
    }
}
