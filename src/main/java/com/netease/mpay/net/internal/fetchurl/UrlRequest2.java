/*
 * Holds a request URL and an optional parameter list, and builds the GET URL by appending the
 * parameters as a query string.
 */
package com.netease.mpay.net.internal.fetchurl;

import com.netease.mpay.net.util.UrlParamsUtil;

import java.util.ArrayList;

/**
 * URL请求基类
 */
public class UrlRequest2 {
    protected String url;
    protected ArrayList params = null;

    public UrlRequest2(String u, ArrayList p) {
        url = u;
        params = p;
    }

    /**
     * 构建完整URL（含GET参数）
     */
    protected String buildUrl() {
        StringBuilder sb = new StringBuilder(url);
        if (null != params && params.size() > 0) {
            // "&" is used when the URL already has a query, so "a?x=1" becomes "a?x=1&" plus the
            // params. Null or empty params leave the URL unchanged.
            String join = "?";
            if (url.contains("?")) {
                join = "&";
            }
            sb.append(join);
            sb.append(UrlParamsUtil.toQueryString(params));
        }
        return sb.toString();
    }
}
