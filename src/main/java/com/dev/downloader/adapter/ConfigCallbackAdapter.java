/*
 * Builds a reply with code 0 and adds the caller's key-value pairs in order, so a pair named
 * "code" replaces the 0. Failures while building the reply or inside the callback are only logged.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.utils.LogUtil;

import org.json.JSONObject;

/**
 * Answers a request that is not a download (options, tmp-file queries) through onFinish:
 * {"methodId", "downloadid", "client", "code" (0 unless a pair says otherwise), then the pairs}.
 * An ErrorState value becomes its code.
 */
public class ConfigCallbackAdapter {
    public static void extendCallback(DownloadJobCallback callback, String downloadid, String methodId, String client,
                                      Object... keyValuePairs) {
        if (callback == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject()
                    .put("methodId", methodId)
                    .put("downloadid", downloadid)
                    .put("client", client)
                    .put("code", ErrorState.Success.code);
            // A trailing key with no value is ignored. Example: ("code", InvalidParams, "error",
            // "x") gives code 1 and error "x".
            for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
                Object value = keyValuePairs[i + 1];
                json.put(String.valueOf(keyValuePairs[i]), value instanceof ErrorState ? ((ErrorState) value).code : value);
            }
            callback.onFinish(json);
        } catch (Throwable e) {
            LogUtil.e("ConfigCallbackAdapter", "" + e);
        }
    }
}
