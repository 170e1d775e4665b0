/*
 * Wraps an arbitrary URL as a request with no parameters. It extends ApiRequest2 directly, so it
 * has none of WebRequest's device helpers.
 */
package com.netease.mpay.server.request.web;

import android.app.Activity;
import android.content.Context;

import com.netease.mpay.server.request.ApiRequest2;

import java.util.ArrayList;

public class RedirectUrlRequest extends ApiRequest2 {
    private String url;

    public RedirectUrlRequest(String url) {
        super(0, "");
        this.url = url;
    }

    @Override
    public String getUrl(Activity activity, String encoding) {
        return url;
    }
    
    @Override
    public ArrayList getParams(Context context) {
        // Returns null rather than an empty list.
        return null;
    }
}
