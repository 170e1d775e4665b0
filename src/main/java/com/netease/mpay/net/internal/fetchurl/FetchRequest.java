/*
 * Describes one request on the fetch path: a method code, the URL and parameter list held by
 * UrlRequest2, headers, timeouts, an optional raw body and a callback holder. buildRequestBody
 * turns it into the final URL and the bytes to send. For code 1 it uses the raw body or the
 * form-encoded params, and for code 0 it appends the params to the URL. fromWebRequest builds a
 * GET-only request from a WebView request and returns null for anything it cannot handle.
 */
package com.netease.mpay.net.internal.fetchurl;

import android.text.TextUtils;
import android.webkit.WebResourceRequest;

import com.netease.mpay.Logger2;
import com.netease.mpay.net.util.UrlParamsUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 请求基类
 */
public class FetchRequest extends UrlRequest2 {

    /**
     * HttpUrlFetcher treats 0 as GET and 1 as POST. For any other value, buildRequestBody keeps
     * the bare URL with no data and no request method is set.
     */
    protected int requestMethod;
    protected HashMap headers = null;
    protected int connectTimeout;
    protected int readTimeout;
    protected CallbackHolder callbackHolder;

    // 存储原始 POST body
    private byte[] body;

    /**
     * 请求体结构体
     */
    public static class RequestBody2 {
        public String url;
        public byte[] data;
    }

    /**
     * 构建请求体
     */
    protected FetchRequest.RequestBody2 buildRequestBody() throws UnsupportedEncodingException {
        FetchRequest.RequestBody2 body = new FetchRequest.RequestBody2();
        body.url = this.url;
        body.data = null;
        // For POST, the raw body wins. Params are form-encoded only when there is no raw body and
        // the list is non-empty. If neither exists, data stays null and nothing is written.
        if (requestMethod == 1) {
            // 优先使用 byte[] body
            if (this.body != null) {
                body.data = this.body;
            } else if (null != params && params.size() > 0) {
                // 使用 ArrayList params
                String p = UrlParamsUtil.toFormBody(params, "UTF-8");
                body.data = p.getBytes("UTF-8");
            }
        } else if (requestMethod == 0) {
            // For GET, params go into the query string through buildUrl, and the data stays null.
            body.url = this.buildUrl();
        }
        return body;
    }

    /**
     * 静态方法：从WebResourceRequest解析为FetchRequest
     * 只支持GET请求，POST类请求会被忽略
     *
     * @param request WebResourceRequest对象
     * @return 解析后的FetchRequest，如果请求不支持则返回null
     */
    public static FetchRequest fromWebRequest(WebResourceRequest request) {
        try {
            // 1. 获取请求URL
            String url = request.getUrl().toString();
            // A URL made only of whitespace is rejected. A null Uri would throw
            // NullPointerException here, which is caught below and also leads to null.
            if (TextUtils.isEmpty(url.trim())) {
                return null;
            }

            // 2. 解析请求方法，只支持GET
            int method = FetchUrlManager.HttpMethodParser.parseMethod(request.getMethod());
            // parseMethod returns 0 only for GET, in any letter case. POST gives 1 and other
            // methods give -1, and both are rejected.
            if (method != 0) {
                // 只支持GET请求，POST类请求忽略
                Logger2.debug("not support HttpDNS in webview for " + request.getMethod());
                return null;
            }

            // 3. 只支持http和https协议
            String scheme = request.getUrl().getScheme();
            // The scheme is compared case-insensitively. Other schemes, such as file or data, are
            // not handled here.
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return null;
            }

            // 4. 获取请求头
            Map<String, String> headers = request.getRequestHeaders();
            HashMap<String, String> headerMap = null;
            // An empty header map stays null, so the request carries no extra headers.
            if (headers != null && headers.size() > 0) {
                headerMap = new HashMap<>(headers);
            }

            // 5. 创建FetchRequest对象（GET请求，params为null）
            return new FetchRequest(method, url, headerMap, (ArrayList) null);

        } catch (NullPointerException e) {
            Logger2.logException(e);
        } catch (Exception e) {
            Logger2.logException(e);
        }
        return null;
    }

    /**
     * 回调持有者
     */
    protected static class CallbackHolder {
        /**
         * enabled becomes true once a listener is set and is never reset in this class.
         */
        boolean enabled = false;
        FetchUrlManager.FetchCallback iterator = null;

        CallbackHolder setListener(FetchUrlManager.FetchCallback listener) {
            enabled = true;
            iterator = listener;
            return this;
        }
    }

    /**
     * 构造函数
     *
     * @param m       请求方法
     * @param u       请求URL
     * @param headers 请求头（可为null）
     * @param p       GET参数（可为null）
     */
    public FetchRequest(int m, String u, HashMap headers, ArrayList p) {
        super(u, p);
        requestMethod = m;
        this.headers = headers;
        // Defaults of 10000 ms to connect and 15000 ms to read apply until the setters override
        // them.
        connectTimeout = 10000;
        readTimeout = 15000;
        callbackHolder = new CallbackHolder();
    }

    /**
     * 构造函数（支持 byte[] 类型 body）
     *
     * @param m       请求方法
     * @param u       请求URL
     * @param headers 请求头（可为null）
     * @param body    POST body（可为null）
     */
    public FetchRequest(int m, String u, HashMap headers, byte[] body) {
        // Params are null in this constructor, so a POST body can come only from the byte array.
        super(u, null);
        requestMethod = m;
        this.headers = headers;
        this.body = body;
        connectTimeout = 10000;
        readTimeout = 15000;
        callbackHolder = new CallbackHolder();
    }

    /**
     * 设置读取超时时间
     *
     * @param timeout 超时时间（毫秒）
     */
    public FetchRequest setReadTimeout(int timeout) {
        readTimeout = timeout;
        return this;
    }

    /**
     * 设置连接超时时间
     *
     * @param timeout 超时时间（毫秒）
     */
    public FetchRequest setConnectTimeout(int timeout) {
        connectTimeout = timeout;
        return this;
    }

    public FetchRequest setCallback(FetchUrlManager.FetchCallback listener) {
        if (null == callbackHolder) {
            callbackHolder = new CallbackHolder();
        }
        // Calling this again replaces the listener, and enabled stays true.
        callbackHolder.setListener(listener);
        return this;
    }

}
