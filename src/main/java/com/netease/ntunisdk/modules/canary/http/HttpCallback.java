/*
 * Receives the Response that an HttpClient request finishes with.
 */
package com.netease.ntunisdk.modules.canary.http;

public interface HttpCallback {

    void onFinish(Response response);
}
