/*
 * DownloadManager uses it to take the ended job out of its live list.
 */
package com.dev.downloader.callback;

/**
 * Called once when a job has ended and its end report is queued.
 */
public interface TaskDoneCallback {
    void onDone();
}
