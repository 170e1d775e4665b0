/*
 * Converts a NetworkRequest2 into a FetchRequest, runs it through the UrlFetcher that
 * FetchUrlManager hands out, and converts the FetchResult or FetchException back. execute retries
 * once after an error marked as a suspected DNS error, but only if the fetcher reports that it
 * switched DNS mode for the URL. Each attempt builds its own FetchRequest and measures its own
 * time.
 */
package com.netease.mpay.net.internal.fetchurl;

import com.netease.mpay.Logger2;
import com.netease.mpay.net.NetworkAdapter;
import com.netease.mpay.net.NetworkException;
import com.netease.mpay.net.NetworkRequest2;
import com.netease.mpay.net.NetworkResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * FetchUrl 网络适配器
 * 使用 HttpUrlFetcher 进行网络请求，集成 HttpDNS 支持
 */
public class FetchUrlAdapter implements NetworkAdapter {

    /**
     * FetchUrl 支持的特性
     */
    private static final Set supportedFeatures = new HashSet(Arrays.asList(
            "http_dns",             // HTTP DNS 支持
            "dns_auto_switch",      // DNS 自动切换
            "chunk_stream",         // 分块流读取
            "webview_intercept",    // WebView 拦截
            "ntp_time",             // NTP 时间获取
            "sni",                  // SNI TLS 扩展
            "mock_intercept"        // Mock 拦截
    ));

    @Override
    public NetworkResponse execute(NetworkRequest2 request) throws NetworkException {
        try {
            return doFetch(request);
        } catch (NetworkException e) {
            // 检测到疑似 DNS 错误，尝试切换 DNS 模式后重试一次
            if (e.isSuspectedDnsError()) {
                UrlFetcher manager = FetchUrlManager.getInstance();
                if (manager.switchDnsMode(request.getUrl())) {
                    Logger2.debug("FetchUrlAdapter: DNS mode switched, retrying request: " + request.getUrl());
                    return doFetch(request);
                }
            }
            throw e;
        }
    }

    /**
     * 执行 fetch 请求
     */
    private NetworkResponse doFetch(NetworkRequest2 request) throws NetworkException {
        // Time is measured per attempt, so a retried request reports only the second attempt's
        // duration.
        long startTime = System.currentTimeMillis();

        FetchRequest fetchRequest = toInternalRequest(request);

        try {
            UrlFetcher manager = FetchUrlManager.getInstance();
            FetchUrlManager.FetchResult result = manager.fetch(fetchRequest);
            return toNetResult(result, System.currentTimeMillis() - startTime);
        } catch (FetchException e) {
            throw toNetException(e);
        }
    }

    @Override
    public String getName() {
        return "FetchUrl";
    }

    /**
     * 转换请求格式
     */
    private FetchRequest toInternalRequest(NetworkRequest2 request) {
        // 确定请求方法
        int method = request.isPost() ? 1 : 0;

        // 转换 headers
        HashMap<String, String> headers = null;
        // Empty headers are passed on as null, so addHeaders in the fetcher adds nothing.
        if (!request.getHeaders().isEmpty()) {
            headers = new HashMap<>(request.getHeaders());
        }

        // 转换 body
        byte[] body = null;
        if (request.isPost()) {
            // A body on a non-POST request is dropped.
            body = request.getBody();
        }

        FetchRequest internalRequest = new FetchRequest(method, request.getUrl(), headers, body);
        // These values replace FetchRequest's defaults of 10000 and 15000 ms.
        internalRequest.setConnectTimeout(request.getConnectionTimeoutMs());
        internalRequest.setReadTimeout(request.getSocketTimeoutMs());

        return internalRequest;
    }

    /**
     * 转换响应结果
     */
    private NetworkResponse toNetResult(FetchUrlManager.FetchResult result, long costTime) {
        HashMap<String, String> headers = null;
        // Null or empty result headers become null in the response.
        if (result.headers != null && !result.headers.isEmpty()) {
            headers = new HashMap<>(result.headers);
        }

        return new NetworkResponse.NetworkResponseBuilder(result.statusCode)
                .setBody(result.body)
                .setHeaders(headers)
                .setNetworkTimeMs(costTime)
                .build();
    }

    /**
     * 转换异常
     */
    private NetworkException toNetException(FetchException e) {
        int errorCode = mapErrorCode(e.getErrorCode());
        return new NetworkException(errorCode, e.getErrorMessage(), e);
    }

    /**
     * 映射错误码
     */
    private int mapErrorCode(int fetchErrorCode) {
        // Codes 1 to 9 and 11 pass through unchanged. Any other code, for example 10 or a negative
        // value, becomes 0.
        switch (fetchErrorCode) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            case 9:
                return 9;
            case 11:
                return 11;
            default:
                return 0;
        }
    }
}
