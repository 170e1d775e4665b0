/*
 * Sends a request and reports its Response to the given callback; request passes key-value params,
 * while requestWithBody sends one prepared string body instead.
 */
package com.netease.ntunisdk.modules.canary.http;

import java.util.Map;

/**
 * Transport of the canary module; the host may hand in its own.
 */
public interface HttpClient {

    void request(HttpMethod method, String url, Map<String, String> headers, Map<String, String> params,
                 HttpCallback callback);

    void requestWithBody(HttpMethod method, String url, Map<String, String> headers, String body,
                         HttpCallback callback);
}
