/*
 * Keeps a single WebView in static fields. init releases any previous view, then creates a new one
 * and starts the load. The client records main-frame errors and sets loaded when the page
 * finishes. attachToContainer moves the view into a new parent, and release tears it down.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * One WebView that shows a page behind the launcher screen (UNIFIX_LITE_WEB_URL) and then moves,
 * already loaded, behind the update screen. Main thread only.
 */
public class SharedWebViewManager {
    public static final String TAG = "SharedWebViewManager";

    public interface LoadCallback {
        void onLoadSuccess();

        void onLoadFailed();
    }

    /**
     * Static, so the view outlives the Activity that created it until release is called.
     */
    public static WebView webView;
    /** The page loaded without an error of the main frame. */
    public static boolean loaded;

    /** Creates the WebView and starts loading url; the callback hears the outcome once. */
    public static View init(Activity activity, String url, final LoadCallback callback) {
        release();
        final WebView view = new WebView(activity);
        // A one-element array lets the anonymous client set the flag; each init gets its own.
        final boolean[] failed = {false};
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                // A null request counts as a main-frame error. Errors of sub-resources do not mark
                // the page failed.
                if (request == null || request.isForMainFrame()) {
                    failed[0] = true;
                }
            }

            @Override
            public void onPageFinished(WebView v, String finishedUrl) {
                // A view that was released or replaced may still finish loading; its result must
                // not touch the shared state or reach the callback.
                if (webView != view) {
                    return;
                }
                loaded = !failed[0];
                UniFixLog.info(TAG, "onPageFinished " + finishedUrl + " ok=" + loaded);
                if (callback != null) {
                    if (loaded) {
                        callback.onLoadSuccess();
                    } else {
                        callback.onLoadFailed();
                    }
                }
            }
        });
        webView = view;
        // loaded is reset after webView is set, so isReady stays false until this view's page
        // finishes.
        loaded = false;
        view.loadUrl(url);
        return view;
    }

    public static boolean isReady() {
        return webView != null && loaded;
    }

    /** Moves the WebView into container, filling it. */
    public static void attachToContainer(ViewGroup container) {
        if (webView == null || container == null) {
            return;
        }
        // A view can have only one parent, so it is taken out of its current one before being
        // added here.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.setVisibility(View.VISIBLE);
    }

    public static void release() {
        if (webView == null) {
            return;
        }
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        // webView is cleared after destroy, so a late onPageFinished from this view fails the
        // identity check in init.
        webView.destroy();
        webView = null;
        loaded = false;
    }
}
