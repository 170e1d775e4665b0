/*
 * Both methods get JSON built by the adapters, which catch and log any exception these throw.
 */
package com.dev.downloader.callback;

import org.json.JSONObject;

/**
 * The caller's listener for one request to DownloadManager.process. onProgress carries at least
 * "size" and "bytes"; onFinish carries "code", "type" ("task" for one file, "job" for the job),
 * "filename", "filepath", "downloadid" and "finished".
 */
public interface DownloadJobCallback {
    void onProgress(JSONObject data);

    void onFinish(JSONObject data);
}
