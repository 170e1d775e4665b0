/*
 * Wraps a UniWebView behind the WebViewAdapter interface and turns messages from the page into
 * typed listener callbacks. initialize builds the view from the adapter config and installs its
 * own WebViewClient, WebChromeClient and settings. After each page finishes, injectMpayJsBridge
 * adds a script object whose functions call alert() with a JSON message. onJsAlert catches those
 * alerts, and handleMpayAlert parses them before dispatchMpayCallback routes them to mListener.
 * shouldBlockUrl, driven by the config's whitelist, gates navigation, script injection and alert
 * handling alike.
 */
package com.netease.mpay.widget.webview.adapter.internal.ngwebview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.mpay.Logger2;
import com.netease.mpay.widget.webview.adapter.WebViewAdapter;
import com.netease.mpay.widget.webview.adapter.WebViewAdapterConfig;
import com.netease.mpay.widget.webview.adapter.WebViewAdapterListener;
import com.netease.mpay.widget.webview.js.third.CustomChromeHandle;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebViewConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UniWebView {@link WebViewAdapter} implementation.
 */
public class UniWebViewAdapter implements WebViewAdapter {

    private static final String TAG = "UniWebViewAdapter";
    /**
     * Created in initialize and set to null by destroy. Methods that check it for null become
     * no-ops before initialize and after destroy.
     */
    private UniWebView mUniWebView;
    private Activity mActivity;
    private WebViewAdapterConfig mConfig;
    private WebViewAdapterListener mListener;
    /**
     * Read each time a chrome callback fires, not copied when the client is built, so
     * setCustomChromeClient works before or after initialize.
     */
    private CustomChromeHandle mCustomChromeHandle;

    /**
     * Must run before any other call. It converts the config before building the view, then
     * installs clients and settings on the new instance.
     */
    @Override
    public void initialize(Activity activity, WebViewAdapterConfig config, WebViewAdapterListener listener) {
        mActivity = activity;
        mConfig = config;
        mListener = listener;

        WebViewConfig uniConfig = convertConfig(config);
        mUniWebView = new UniWebView(activity, uniConfig, null);
        setupWebViewClient();
        setupWebChromeClient();
        setupWebSettings();
        // resumeTimers acts on all WebViews in the process, so JavaScript timers run even if
        // another view paused them.
        mUniWebView.resumeTimers();
    }

    /**
     * Optional strings are copied only when non-empty, so a null or "" value keeps whatever
     * default WebViewConfig already holds.
     */
    private WebViewConfig convertConfig(WebViewAdapterConfig config) {
        WebViewConfig uniConfig = new WebViewConfig();
        // orientation: 2 = landscape, 1 = portrait
        uniConfig.setOrientation(config.isLandscape() ? 2 : 1);
        uniConfig.setScriptVersion(config.getVersionCode());
        if (!TextUtils.isEmpty(config.getCustomJS())) {
            uniConfig.setCustomJS(config.getCustomJS());
        }
        if (!TextUtils.isEmpty(config.getLanguageCode())) {
            uniConfig.setLanguageCode(config.getLanguageCode());
        }
        if (!TextUtils.isEmpty(config.getAdditionalUserAgent())) {
            uniConfig.setAdditionalUserAgent(config.getAdditionalUserAgent());
        }
        return uniConfig;
    }

    private void setupWebChromeClient() {
        mUniWebView.setWebChromeClient(new WebChromeClient() {
            // With no listener this returns false, so no new window is created.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                if (mListener != null) {
                    return mListener.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                }
                return false;
            }

            // Every alert() from the injected bridge arrives here as JSON.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // A null url is treated as "", which fails every non-empty whitelist prefix. Such
                // alerts are only intercepted when the whitelist is absent or empty.
                if (!shouldBlockUrl(url == null ? "" : url) && handleMpayAlert(message)) {
                    // Confirming and returning true finishes the JS alert() call with no dialog
                    // shown. Ordinary alerts that fail parsing fall through to the default dialog.
                    result.confirm();
                    return true;
                }
                return super.onJsAlert(view, url, message, result);
            }

            // If the custom handle returns true it has taken ownership of the request; otherwise
            // the default handling runs.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (mCustomChromeHandle != null && mCustomChromeHandle.onPermissionRequest(request)) {
                    return;
                }
                super.onPermissionRequest(request);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mListener != null) {
                    mListener.onProgressChanged(view, newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (mListener != null) {
                    mListener.onReceivedTitle(view, title);
                }
            }

            // Returning true means the custom handle will later invoke filePathCallback itself.
            // The super call declines the chooser.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (mCustomChromeHandle != null && mCustomChromeHandle.onShowFileChooser(webView, filePathCallback, fileChooserParams)) {
                    return true;
                }
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }
        });
    }

    /**
     * Scripts and DOM storage must be on for the injected bridge and its alert messages to work.
     * Wide viewport plus overview mode scales the page to the view's width.
     */
    private void setupWebSettings() {
        WebSettings webSettings = mUniWebView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Compatibility mode lets an HTTPS page load some insecure subresources rather than
        // blocking all of them.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    /**
     * Replacing this client through setWebViewClient later drops bridge injection and URL
     * blocking, because a WebView holds only one WebViewClient.
     */
    private void setupWebViewClient() {
        mUniWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Injection runs before the listener is told, so the bridge already exists when
                // listener code reacts to the finished page.
                injectMpayJsBridge(view, url);
                if (mListener != null) {
                    mListener.onPageFinished(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (mListener != null) {
                    mListener.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mListener != null) {
                    mListener.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            // Both shouldInterceptRequest overloads forward to the listener. A null result lets
            // the WebView load the resource itself.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (mListener != null) {
                    return mListener.shouldInterceptRequest(view, request);
                }
                return null;
            }

            // Deprecated String-based overload, kept for older platform versions. Blocking is
            // checked before the listener is consulted.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation, so a URL outside the whitelist never
                // loads, whatever the listener would decide.
                if (shouldBlockUrl(url)) {
                    return true;
                }
                if (mListener != null) {
                    return mListener.shouldOverrideUrlLoading(view, url);
                }
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (mListener != null) {
                    return mListener.shouldInterceptRequest(view, url);
                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request or URL becomes "", which is blocked whenever a non-empty
                // whitelist exists.
                String url = request != null && request.getUrl() != null ? request.getUrl().toString() : "";
                if (shouldBlockUrl(url)) {
                    return true;
                }
                if (mListener != null) {
                    return mListener.shouldOverrideUrlLoading(view, request);
                }
                return false;
            }
        });
    }

    /**
     * Called on every onPageFinished, so it may run several times per page.
     */
    private void injectMpayJsBridge(WebView view, String url) {
        // Local file pages and URLs outside the whitelist never get the bridge.
        if (TextUtils.isEmpty(url) || url.startsWith("file://") || shouldBlockUrl(url)) {
            return;
        }

        // The if(!window...) guard leaves an existing bridge object alone on repeat calls. Each
        // function stringifies {method, arg1[, arg2]} into alert().
        // onVerifyRelatedMobileWithContent reuses the method name onVerifyRelatedMobile, and
        // dispatch then chooses the overload by whether arg1 is present.
        String js = "(function(){if(!window.NeteaseMpayJSBridge){"
                + "window.NeteaseMpayJSBridge={"
                + "Common:{"
                + "onUserLogin:function(u){alert(JSON.stringify({method:'onUserLogin',arg1:u}))},"
                + "onTokenRefresh:function(i){alert(JSON.stringify({method:'onTokenRefresh',arg1:i}))},"
                + "onPayFinished:function(c){alert(JSON.stringify({method:'onPayFinished',arg1:c}))},"
                + "onPayRedirect:function(r){alert(JSON.stringify({method:'onPayRedirect',arg1:r}))},"
                + "onVerify:function(u){alert(JSON.stringify({method:'onVerify',arg1:u}))},"
                + "onVerifyFailure:function(i){alert(JSON.stringify({method:'onVerifyFailure',arg1:i}))},"
                + "onRealnameVerify:function(d){alert(JSON.stringify({method:'onRealnameVerify',arg1:d}))},"
                + "onUserLogout:function(){alert(JSON.stringify({method:'onUserLogout'}))},"
                + "onLogout:function(c){alert(JSON.stringify({method:'onLogout',arg1:c}))},"
                + "onYiDunAliveDetect:function(d){alert(JSON.stringify({method:'onYiDunAliveDetect',arg1:d}))},"
                + "onGLFaceDetect:function(d){alert(JSON.stringify({method:'onGLFaceDetect',arg1:d}))},"
                + "onSignOneStepPay:function(d){alert(JSON.stringify({method:'onSignOneStepPay',arg1:d}))},"
                + "clientLog:function(m){alert(JSON.stringify({method:'clientLog',arg1:m}))},"
                + "onMobileChanged:function(m){alert(JSON.stringify({method:'onMobileChanged',arg1:m}))},"
                + "onMobileBindRelatedAccount:function(u){alert(JSON.stringify({method:'onMobileBindRelatedAccount',arg1:u}))},"
                + "onVerifyRelatedMobile:function(){alert(JSON.stringify({method:'onVerifyRelatedMobile'}))},"
                + "onVerifyRelatedMobileWithContent:function(c){alert(JSON.stringify({method:'onVerifyRelatedMobile',arg1:c}))},"
                + "jumpToMobileChangePage:function(){alert(JSON.stringify({method:'jumpToMobileChangePage'}))},"
                + "onUrsMobileLogin:function(d){alert(JSON.stringify({method:'onUrsMobileLogin',arg1:d}))},"
                + "onQrcodeLogin:function(c,e){alert(JSON.stringify({method:'onQrcodeLogin',arg1:c,arg2:e}))},"
                + "onError:function(c){alert(JSON.stringify({method:'onError',arg1:c}))},"
                + "closeWindow:function(){alert(JSON.stringify({method:'closeWindow'}))},"
                + "setNavigationVisibility:function(v){alert(JSON.stringify({method:'setNavigationVisibility',arg1:v}))},"
                + "changeNavigationTitle:function(t){alert(JSON.stringify({method:'changeNavigationTitle',arg1:t}))},"
                + "setBackButton:function(e){alert(JSON.stringify({method:'setBackButton',arg1:e}))},"
                + "toast:function(m){alert(JSON.stringify({method:'toast',arg1:m}))},"
                + "alert:function(m){alert(JSON.stringify({method:'alert',arg1:m}))},"
                + "saveToClipboard:function(c){alert(JSON.stringify({method:'saveToClipboard',arg1:c}))},"
                + "saveImage:function(a){alert(JSON.stringify({method:'saveImage',arg1:a}))},"
                + "onReady:function(){alert(JSON.stringify({method:'onReady'}))}"
                + "}"
                + "};"
                + "}})();";
        // The result is ignored (null callback) because the script only defines the bridge object.
        view.evaluateJavascript(js, null);
    }

    /**
     * Returns true when the URL must be refused. Example: whitelist ["P"] allows "Pabc" and blocks
     * "Qabc".
     */
    private boolean shouldBlockUrl(String url) {
        if (mConfig == null) {
            return false;
        }
        // No config or an empty whitelist means nothing is blocked.
        if (mConfig.getJsBridgeWhiteList() == null || mConfig.getJsBridgeWhiteList().isEmpty()) {
            return false;
        }
        boolean allowed = false;
        for (String prefix : mConfig.getJsBridgeWhiteList()) {
            // Empty prefixes are skipped, since every string starts with "" and that would allow
            // all URLs.
            if (!TextUtils.isEmpty(prefix) && url.startsWith(prefix)) {
                allowed = true;
                break;
            }
        }
        return !allowed;
    }

    /**
     * Returns true only for a JSON object with a non-empty "method" string; plain text or invalid
     * JSON returns false, so the alert is shown normally.
     */
    private boolean handleMpayAlert(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(message);
            String method = json.optString("method", "");
            if (TextUtils.isEmpty(method)) {
                return false;
            }
            // A missing key yields null, since JSON.stringify omits undefined arguments. A number
            // becomes its string form: {"method":"onPayFinished","arg1":3} gives arg1 "3".
            String arg1 = json.optString("arg1", null);
            String arg2 = json.optString("arg2", null);
            // Returns true even when the method is unknown or mListener is null, so such alerts
            // are still swallowed.
            dispatchMpayCallback(method, arg1, arg2);
            return true;
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Returns defaultVal for null, "" or non-numeric text, such as "abc" or "3.5" gives 0.
     */
    private static int parseInt(String value, int defaultVal) {
        if (TextUtils.isEmpty(value)) {
            return defaultVal;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Method names must match the strings written by the injected script exactly; the switch is
     * case-sensitive.
     */
    private void dispatchMpayCallback(String method, String arg1, String arg2) {
        // With no listener, messages are dropped, though onJsAlert has already marked them
        // handled.
        if (mListener == null) {
            return;
        }
        switch (method) {
            case "onReady":
                mListener.onReady();
                break;
            case "onUserLogin":
                mListener.onUserLogin(arg1);
                break;
            case "onUserLogout":
                mListener.onUserLogout();
                break;
            case "onTokenRefresh":
                mListener.onTokenRefresh(arg1);
                break;
            case "onPayFinished":
                mListener.onPayFinished(parseInt(arg1, 0));
                break;
            case "onPayRedirect":
                mListener.onPayRedirect(parseInt(arg1, 0));
                break;
            case "onVerify":
                mListener.onVerify(arg1);
                break;
            case "onVerifyFailure":
                mListener.onVerifyFailure(arg1);
                break;
            case "onRealnameVerify":
                mListener.onRealnameVerify(arg1);
                break;
            case "onLogout":
                mListener.onLogout(arg1);
                break;
            case "onYiDunAliveDetect":
                mListener.onYiDunAliveDetect(arg1);
                break;
            case "onGLFaceDetect":
                mListener.onGLFaceDetect(arg1);
                break;
            case "onSignOneStepPay":
                mListener.onSignOneStepPay(arg1);
                break;
            case "clientLog":
                mListener.clientLog(arg1);
                break;
            case "onMobileChanged":
                mListener.onMobileChanged(arg1);
                break;
            case "onMobileBindRelatedAccount":
                mListener.onMobileBindRelatedAccount(arg1);
                break;
            // The same method name carries two forms; arg1 being present selects the one-argument
            // overload.
            case "onVerifyRelatedMobile":
                if (arg1 != null) {
                    mListener.onVerifyRelatedMobile(arg1);
                } else {
                    mListener.onVerifyRelatedMobile();
                }
                break;
            case "jumpToMobileChangePage":
                mListener.jumpToMobileChangePage();
                break;
            case "onUrsMobileLogin":
                mListener.onUrsMobileLogin(arg1);
                break;
            // The only message that carries arg2, which comes from the script's second parameter.
            case "onQrcodeLogin":
                mListener.onQrcodeLogin(arg1, arg2);
                break;
            case "onError":
                mListener.onError(parseInt(arg1, 0));
                break;
            case "closeWindow":
                mListener.closeWindow();
                break;
            case "setNavigationVisibility":
                mListener.setNavigationVisibility(arg1);
                break;
            case "changeNavigationTitle":
                mListener.changeNavigationTitle(arg1);
                break;
            case "setBackButton":
                // Only "true" in any case enables the back button; null or any other text disables
                // it.
                mListener.setBackButton("true".equalsIgnoreCase(arg1));
                break;
            case "toast":
                mListener.toast(arg1);
                break;
            case "alert":
                mListener.alert(arg1);
                break;
            case "saveToClipboard":
                mListener.saveToClipboard(arg1);
                break;
            case "saveImage":
                mListener.saveImage(arg1);
                break;
            // Unknown names are only logged; the alert is still treated as handled.
            default:
                Logger2.d(TAG + ": Unknown MPAY callback method: " + method);
                break;
        }
    }

    /**
     * Replaces the adapter's own client, removing bridge injection and URL blocking for later
     * pages.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        if (mUniWebView != null) {
            mUniWebView.setWebViewClient(client);
        }
    }

    /**
     * Stored even before initialize; the chrome client reads it at callback time.
     */
    @Override
    public void setCustomChromeClient(CustomChromeHandle handle) {
        mCustomChromeHandle = handle;
    }

    @Override
    public void setDownloadListener(DownloadListener listener) {
        if (mUniWebView != null) {
            mUniWebView.setDownloadListener(listener);
        }
    }

    @Override
    public void setScrollBarStyle(int style) {
        if (mUniWebView != null) {
            mUniWebView.setScrollBarStyle(style);
        }
    }

    /**
     * Timers are resumed before each load so scripts on the new page are not left paused.
     */
    @Override
    public void loadUrl(String url) {
        if (mUniWebView != null) {
            mUniWebView.resumeTimers();
            mUniWebView.loadUrl(url);
        }
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        if (mUniWebView != null) {
            mUniWebView.evaluateJavascript(script, callback);
        }
    }

    /**
     * Unlike most methods here, this throws rather than silently returning before initialize or
     * after destroy.
     */
    @Override
    public View getView() {
        if (mUniWebView == null) {
            throw new IllegalStateException("UniWebView not initialized");
        }
        return mUniWebView;
    }

    @Override
    public void uploadFiles(int requestCode, Intent data) {
    }

    @Override
    public void resumeTimers() {
        if (mUniWebView != null) {
            mUniWebView.resumeTimers();
        }
    }

    @Override
    public void removeAllViews() {
        if (mUniWebView != null) {
            mUniWebView.removeAllViews();
        }
    }

    /**
     * Detaching from the parent first keeps the view hierarchy from holding a destroyed view.
     * Clearing the field makes later calls no-ops.
     */
    @Override
    public void destroy() {
        if (mUniWebView != null) {
            ViewParent parent = mUniWebView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mUniWebView);
            }
            mUniWebView.destroy();
            mUniWebView = null;
        }
    }

    /**
     * Dereferences the view directly, so it requires initialize to have run and destroy not to
     * have run.
     */
    @Override
    public WebSettings getSettings() {
        return mUniWebView.getSettings();
    }

    @Override
    public void reload() {
        if (mUniWebView != null) {
            mUniWebView.reload();
        }
    }

    /**
     * Needs a live view, as getSettings does.
     */
    @Override
    public WebBackForwardList copyBackForwardList() {
        return mUniWebView.copyBackForwardList();
    }

    /**
     * Reports false when no view exists, so callers can fall back to their own back handling.
     */
    @Override
    public boolean canGoBack() {
        return mUniWebView != null && mUniWebView.canGoBack();
    }

    @Override
    public void goBack() {
        if (mUniWebView != null) {
            mUniWebView.goBack();
        }
    }
}
