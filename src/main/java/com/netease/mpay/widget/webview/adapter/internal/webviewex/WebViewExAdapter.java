/*
 * Wraps an externally created WebViewEx behind the WebViewAdapter interface. A caller first hands
 * in the view with setWebView, then calls initialize, which copies the config and registers
 * mInternalListener with the view. After that, the WebView-style methods forward to the view.
 * Events from the view pass through mInternalListener, which relays each one to the caller's
 * listener when one is set and otherwise returns a neutral default (false or null). Most
 * forwarding methods do nothing while no view is set, but getSettings and copyBackForwardList use
 * it without a check, and getView throws.
 */
package com.netease.mpay.widget.webview.adapter.internal.webviewex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.mpay.widget.webview.adapter.WebViewAdapter;
import com.netease.mpay.widget.webview.adapter.WebViewAdapterConfig;
import com.netease.mpay.widget.webview.adapter.WebViewAdapterListener;
import com.netease.mpay.widget.webview.js.WebViewEx;
import com.netease.mpay.widget.webview.js.third.CustomChromeHandle;

import java.util.ArrayList;

/**
 * WebViewAdapter implementation wrapping {@link WebViewEx}.
 * <p>
 * The WebViewEx is created outside and passed in via
 * {@link #setWebView(WebViewEx)}. This adapter then wraps it with the
 * WebViewAdapter interface.
 */
public class WebViewExAdapter implements WebViewAdapter {
    private static final String TAG = "WebViewExAdapter";

    /**
     * The wrapped view, null until setWebView is called. Every method except getSettings,
     * copyBackForwardList and getView checks it for null and does nothing (or returns false) when
     * it is unset.
     */
    private WebViewEx mWebView;
    /**
     * The caller's listener, captured in initialize. mInternalListener reads it at event time, so
     * any event that arrives while it is null is dropped or answered with a default.
     */
    private WebViewAdapterListener mListener;

    /**
     * Sets the pre-existing WebViewEx instance.
     * <p>
     * Must be called before {@link #initialize}.
     */
    public void setWebView(WebViewEx webView) {
        // No null check is made here. Passing null makes the next initialize call throw
        // IllegalStateException.
        this.mWebView = webView;
    }

    @Override
    public void initialize(Activity activity, WebViewAdapterConfig config, WebViewAdapterListener listener) {
        // The listener is stored before the null check, so mListener is set even when this call
        // then throws.
        this.mListener = listener;
        if (mWebView == null) {
            throw new IllegalStateException("WebViewEx must be set via setWebView() before initialize()");
        }
        // The view receives a new config object rather than the caller's. The whitelist is copied
        // into a new list, so later edits to the caller's list do not reach the view.
        WebViewAdapterConfig wvConfig = convertConfig(config);
        // The view gets the internal listener, not the caller's. This keeps every event behind the
        // null checks in mInternalListener, whatever the caller passed.
        mWebView.regist(activity, wvConfig, mInternalListener);
        // WebView timers are shared across the whole process, so this undoes a pauseTimers call
        // made earlier on any WebView.
        mWebView.resumeTimers();
    }

    // --- WebView methods ---

    @Override
    public void loadUrl(String url) {
        if (mWebView != null) {
            // Timers are resumed before every load as well, so a page started after a pause
            // elsewhere in the process still runs its JavaScript timers.
            mWebView.resumeTimers();
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void reload() {
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    @Override
    public boolean canGoBack() {
        // Returns false when no view is set, so a back-press handler falls through to its default
        // behaviour.
        return mWebView != null && mWebView.canGoBack();
    }

    @Override
    public void goBack() {
        if (mWebView != null) {
            mWebView.goBack();
        }
    }

    @Override
    public void destroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        if (mWebView != null) {
            mWebView.evaluateJavascript(script, resultCallback);
        }
    }

    @Override
    public WebSettings getSettings() {
        // Unlike most methods here, this has no null guard and requires setWebView to have been
        // called first.
        return mWebView.getSettings();
    }

    @Override
    public WebBackForwardList copyBackForwardList() {
        // Like getSettings, this reads mWebView directly, so the same ordering requirement
        // applies.
        return mWebView.copyBackForwardList();
    }

    @Override
    public void setDownloadListener(DownloadListener listener) {
        if (mWebView != null) {
            mWebView.setDownloadListener(listener);
        }
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        if (mWebView != null) {
            mWebView.setWebViewClient(client);
        }
    }

    @Override
    public void setScrollBarStyle(int style) {
        if (mWebView != null) {
            mWebView.setScrollBarStyle(style);
        }
    }

    @Override
    public void removeAllViews() {
        if (mWebView != null) {
            mWebView.removeAllViews();
        }
    }

    @Override
    public void resumeTimers() {
        if (mWebView != null) {
            mWebView.resumeTimers();
        }
    }

    // --- WebViewEx-specific methods ---

    @Override
    public void setCustomChromeClient(CustomChromeHandle handle) {
        if (mWebView != null) {
            // The adapter's setCustomChromeClient maps onto the view's setCustomChromeHandle.
            mWebView.setCustomChromeHandle(handle);
        }
    }

    @Override
    public void uploadFiles(int requestCode, Intent intent) {
        if (mWebView != null) {
            // Passes the request code and result intent straight to the view. The view was told
            // the upload request code in convertConfig, when uploads are enabled.
            mWebView.uploadFiles(requestCode, intent);
        }
    }

    @Override
    public View getView() {
        // Throwing here, instead of returning null, makes a caller that tries to attach the view
        // before setWebView fail at this call.
        if (mWebView == null) {
            throw new IllegalStateException("WebView not initialized");
        }
        return mWebView;
    }

    // --- Internal ---

    private WebViewAdapterConfig convertConfig(WebViewAdapterConfig config) {
        // The four base values always pass through the constructor, while upload and whitelist
        // settings are copied only when present. For example, a config with uploads disabled and a
        // null whitelist produces a copy that carries only landscape, version code, debug flag and
        // device type.
        WebViewAdapterConfig wvConfig = new WebViewAdapterConfig(
                config.isLandscape(),
                config.getVersionCode(),
                config.isDebugMode(),
                config.getDeviceType()
        );
        if (config.isEnableUploadFile()) {
            // The request code is carried over only when uploads are enabled, so a disabled config
            // leaves the copy with its constructor defaults for upload.
            wvConfig.enableUploadFile(config.getUploadRequestCode());
        }
        if (config.getJsBridgeWhiteList() != null) {
            // A null whitelist is skipped rather than copied, so the new config keeps whatever its
            // constructor set.
            wvConfig.setWhiteList(new ArrayList<>(config.getJsBridgeWhiteList()));
        }
        return wvConfig;
    }

    /**
     * Bridges view callbacks to mListener. Void callbacks are dropped when no listener is set, and
     * callbacks with return values fall back to false or null.
     */
    private final WebViewAdapterListener mInternalListener = new WebViewAdapterListener() {
        @Override
        public void alert(String text) {
            if (mListener != null) mListener.alert(text);
        }

        @Override
        public void changeNavigationTitle(String text) {
            if (mListener != null) mListener.changeNavigationTitle(text);
        }

        @Override
        public void clientLog(String jsonMsg) {
            if (mListener != null) mListener.clientLog(jsonMsg);
        }

        @Override
        public void closeWindow() {
            if (mListener != null) mListener.closeWindow();
        }

        @Override
        public void jumpToMobileChangePage() {
            if (mListener != null) mListener.jumpToMobileChangePage();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (mListener != null) {
                return mListener.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }
            // With no listener, false tells the WebView that no new window was created for the
            // popup request.
            return false;
        }

        @Override
        public void onError(int num) {
            if (mListener != null) mListener.onError(num);
        }

        @Override
        public void onGLFaceDetect(String callbackMsg) {
            if (mListener != null) mListener.onGLFaceDetect(callbackMsg);
        }

        @Override
        public void onLogout(String dataJson) {
            if (mListener != null) mListener.onLogout(dataJson);
        }

        @Override
        public void onMobileBindRelatedAccount(String dataJson) {
            if (mListener != null) mListener.onMobileBindRelatedAccount(dataJson);
        }

        @Override
        public void onMobileChanged(String dataJson) {
            if (mListener != null) mListener.onMobileChanged(dataJson);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mListener != null) mListener.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (mListener != null) mListener.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPayFinished(int code) {
            if (mListener != null) mListener.onPayFinished(code);
        }

        @Override
        public void onPayRedirect(int code) {
            if (mListener != null) mListener.onPayRedirect(code);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mListener != null) mListener.onProgressChanged(view, newProgress);
        }

        @Override
        public void onQrcodeLogin(String url, String qrcode) {
            if (mListener != null) mListener.onQrcodeLogin(url, qrcode);
        }

        @Override
        public void onReady() {
            if (mListener != null) mListener.onReady();
        }

        @Override
        public void onRealnameVerify(String dataJson) {
            if (mListener != null) mListener.onRealnameVerify(dataJson);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (mListener != null) mListener.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (mListener != null) mListener.onReceivedTitle(view, title);
        }

        @Override
        public void onSignOneStepPay(String dataJson) {
            if (mListener != null) mListener.onSignOneStepPay(dataJson);
        }

        @Override
        public void onTokenRefresh(String callbackJson) {
            if (mListener != null) mListener.onTokenRefresh(callbackJson);
        }

        @Override
        public void onUrsMobileLogin(String dataJson) {
            if (mListener != null) mListener.onUrsMobileLogin(dataJson);
        }

        @Override
        public void onUserLogin(String dataJson) {
            if (mListener != null) mListener.onUserLogin(dataJson);
        }

        @Override
        public void onUserLogout() {
            if (mListener != null) mListener.onUserLogout();
        }

        @Override
        public void onVerify(String token) {
            if (mListener != null) mListener.onVerify(token);
        }

        @Override
        public void onVerifyFailure(String errorMsg) {
            if (mListener != null) mListener.onVerifyFailure(errorMsg);
        }

        // This no-argument form and the payload form at the end of this class are separate
        // interface methods, and each forwards only to its own counterpart.
        @Override
        public void onVerifyRelatedMobile() {
            if (mListener != null) mListener.onVerifyRelatedMobile();
        }

        @Override
        public void onYiDunAliveDetect(String callbackMsg) {
            if (mListener != null) mListener.onYiDunAliveDetect(callbackMsg);
        }

        @Override
        public void saveImage(String dataUrlOrImageUrl) {
            if (mListener != null) mListener.saveImage(dataUrlOrImageUrl);
        }

        @Override
        public void saveToClipboard(String text) {
            if (mListener != null) mListener.saveToClipboard(text);
        }

        @Override
        public void setBackButton(boolean visible) {
            if (mListener != null) mListener.setBackButton(visible);
        }

        @Override
        public void setNavigationVisibility(String visibility) {
            if (mListener != null) mListener.setNavigationVisibility(visibility);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (mListener != null) {
                return mListener.shouldInterceptRequest(view, url);
            }
            // A null response lets the WebView fetch the URL from the network itself.
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (mListener != null) {
                return mListener.shouldOverrideUrlLoading(view, url);
            }
            // Returning false lets the WebView load the URL itself instead of treating it as
            // handled.
            return false;
        }

        @Override
        public void toast(String dataJson) {
            if (mListener != null) mListener.toast(dataJson);
        }

        @Override
        public void onVerifyRelatedMobile(String payload) {
            // This is the payload-carrying overload, forwarded as-is alongside the no-argument
            // onVerifyRelatedMobile.
            if (mListener != null) mListener.onVerifyRelatedMobile(payload);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The WebResourceRequest form of this callback exists in WebViewClient only from API
            // 24 (N). Below that it returns false even when a listener is set. For example, on API
            // 23 the request is never forwarded, and the String overload is the one that reaches
            // the listener.
            if (mListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return mListener.shouldOverrideUrlLoading(view, request);
            }
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // No SDK check is made here, unlike the override above. The WebResourceRequest form of
            // interception exists from API 21, and the null default again leaves loading to the
            // WebView.
            if (mListener != null) {
                return mListener.shouldInterceptRequest(view, request);
            }
            return null;
        }
    };
}
