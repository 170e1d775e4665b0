/*
 * Holds one WebView made lazily by getWebView, so every caller of the same instance gets the same
 * view. onDestroy stops and destroys it and clears the field; a later getWebView would make a new
 * one.
 */
package com.netease.ntunisdk.paylib.h5.webview;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView of a cashier page, made on first use (on the main thread) with the context given then.
 */
public class H5PayWebView {

    private WebView webView;

    public WebView getWebView(Context context) {
        if (webView == null) {
            webView = new WebView(context);
        }
        return webView;
    }

    public void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }
}
