/*
 * Builds a queue request for one group with an optional key, aimed at a per-request base URL or,
 * when none is set, the shared server address.
 */
package com.netease.mpay.server.request.queue;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.ServerAddress;
import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;

import java.util.ArrayList;

public class QueueRequest extends ApiRequest2 {
    private String group;
    private String key;
    private String baseUrl;

    public QueueRequest(String group) {
        super(0, "/queue");
        this.group = group;
        key = null;
        baseUrl = null;
    }

    /**
     * Takes effect only if called before getUrl and getParams run; null or empty values keep the
     * default address and leave out the key.
     */
    public void setKeyAndBaseUrl(String key, String baseUrl) {
        this.key = key;
        this.baseUrl = baseUrl;
    }

    @Override
    public String getUrl(Activity activity, String action) {
        // activity and action are unused; the inherited pathSuffix is appended to whichever base
        // was chosen.
        String url = TextUtils.isEmpty(baseUrl) ? ServerAddress.getBaseUrl() : baseUrl;
        return url + pathSuffix;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("group", group));
        if (!TextUtils.isEmpty(key))
            params.add(new NameValuePair("key", key));
        return params;
    }
}
