/*
 * Hears one page-load outcome: the load time in ms, or a WebView error code and text.
 */
package com.netease.ntunisdk.paylib.h5.webview;

public interface PreloadCallback {

    void onPreloadSuccess(String url, long duration);

    void onPreloadFailed(String url, int errorCode, String description);
}
