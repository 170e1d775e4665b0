/*
 * Sends one non-ending "job" answer straight to the caller's onFinish, with the state's code and
 * desc and an empty filename and filepath. Nothing is sent when the callback is null, and any
 * failure is only logged.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.utils.LogUtil;

import org.json.JSONObject;

/**
 * Answers one request (a cancel, or an append request named by its requestid) with a state, as a
 * "job" event that does not end the job.
 */
public class CancelCallbackAdapter {
    public static void callbackStateWithId(String downloadid, String requestId, DownloadJobCallback callback, ErrorState state) {
        if (callback == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject()
                    .put("type", "job")
                    .put("downloadid", downloadid)
                    .put("code", state.code)
                    .put("error", state.desc)
                    .put("filename", "")
                    .put("filepath", "")
                    .put("finished", false);
            // A null requestid leaves the key out; the JSON never carries a client either.
            if (requestId != null) {
                json.put("requestid", requestId);
            }
            callback.onFinish(json);
        } catch (Throwable e) {
            LogUtil.e("CancelCallbackAdapter", "" + e);
        }
    }
}
