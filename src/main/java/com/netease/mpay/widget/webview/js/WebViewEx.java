/*
 * Sets up a WebView for the module's pages and wires it to a WebViewAdapterListener. regist must
 * run before the first load, because it stores the listener and config and installs both clients.
 * After each page finishes loading, Client injects BRIDGE_JS; the page's bridge calls come back
 * through Chrome.onJsAlert, which passes the JSON text to dispatch, which maps the method name to
 * a listener call. Other client events are forwarded to the listener, and a file chooser parks its
 * callback in pendingFiles until uploadFiles delivers the result.
 */
package com.netease.mpay.widget.webview.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.netease.mpay.Logger2;
import com.netease.mpay.widget.webview.adapter.WebViewAdapterConfig;
import com.netease.mpay.widget.webview.adapter.WebViewAdapterListener;
import com.netease.mpay.widget.webview.js.third.CustomChromeHandle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The module's WebView. Once registered, each loaded page gets the JS object
 * window.NeteaseMpayJSBridge.Common, whose calls arrive as alert(JSON {method, arg1, arg2}) and
 * go to the listener; pages outside the whitelist (when there is one) get no bridge. With upload
 * enabled, a page's file input opens the system chooser, whose result uploadFiles hands back.
 */
public class WebViewEx extends WebView {
    /**
     * Defines the bridge object only if it is absent, so a second injection into the same page
     * does nothing. Each listed name becomes a function that alerts {method, arg1, arg2}, leaving
     * out undefined arguments. onVerifyRelatedMobileWithContent is sent as onVerifyRelatedMobile
     * with its argument.
     */
    private static final String BRIDGE_JS = "(function(){if(window.NeteaseMpayJSBridge)return;"
            + "function c(m,a,b){var o={method:m};if(a!==undefined)o.arg1=a;if(b!==undefined)o.arg2=b;alert(JSON.stringify(o));}"
            + "var n=['onUserLogin','onUserLogout','onTokenRefresh','onLogout','onUrsMobileLogin','onQrcodeLogin',"
            + "'onRealnameVerify','onSignOneStepPay','onPayRedirect','onPayFinished','onMobileBindRelatedAccount',"
            + "'onVerifyRelatedMobile','onMobileChanged','jumpToMobileChangePage','onVerify','onVerifyFailure',"
            + "'onYiDunAliveDetect','onGLFaceDetect','setBackButton','setNavigationVisibility','clientLog','alert',"
            + "'toast','changeNavigationTitle','saveImage','saveToClipboard','onError','onReady','closeWindow'];"
            + "var C={};n.forEach(function(m){C[m]=function(a,b){c(m,a,b);};});"
            + "C.onVerifyRelatedMobileWithContent=function(a){c('onVerifyRelatedMobile',a);};"
            + "window.NeteaseMpayJSBridge={Common:C};})();";

    private Activity activity;
    private WebViewAdapterConfig config;
    private WebViewAdapterListener listener;
    private CustomChromeHandle customChromeHandle;
    /**
     * The page's file chooser callback, waiting for uploadFiles. At most one is held, and it
     * returns to null once answered.
     */
    private ValueCallback<Uri[]> pendingFiles;

    public WebViewEx(Context context) {
        super(context);
    }

    public void setCustomChromeHandle(CustomChromeHandle handle) {
        customChromeHandle = handle;
    }

    /**
     * Stores the activity, config and listener that the clients, isAllowed and the chooser read;
     * it must run before anything is loaded.
     */
    public void regist(Activity activity, WebViewAdapterConfig config, WebViewAdapterListener listener) {
        this.activity = activity;
        this.config = config;
        this.listener = listener;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        String ua = settings.getUserAgentString();
        // Appends a product tag to the default user agent, e.g. "<default>
        // NeteaseMpay/<versionCode> (phone; landscape)"; portrait drops "; landscape".
        settings.setUserAgentString((ua != null ? ua + " " : "") + "NeteaseMpay/" + config.getVersionCode()
                + " (" + config.getDeviceType() + (config.isLandscape() ? "; landscape" : "") + ")");
        // This static setting follows the config's debug flag and applies to every WebView in the
        // app, not only this one.
        setWebContentsDebuggingEnabled(config.isDebugMode());
        setWebViewClient(new Client());
        setWebChromeClient(new Chrome());
    }

    /** Hands the chooser's result (from the activity's onActivityResult) to the page. */
    public void uploadFiles(int resultCode, Intent data) {
        // Nothing is waiting when no chooser was opened or its result was already delivered.
        if (pendingFiles == null) {
            return;
        }
        // parseResult gives null on a cancel or when there is no data. A RESULT_OK with no files
        // also shows a toast. Either way the result, even null, goes to the page so its chooser is
        // answered.
        Uri[] files = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        if (resultCode == Activity.RESULT_OK && files == null) {
            Toast.makeText(getContext(), R.string.netease_mpay_webview_js__failed_to_select_file, Toast.LENGTH_SHORT).show();
        }
        pendingFiles.onReceiveValue(files);
        // Cleared so that a later result finds nothing waiting and the same callback is never
        // answered twice.
        pendingFiles = null;
    }

    private boolean isAllowed(String url) {
        List<String> whiteList = config != null ? config.getJsBridgeWhiteList() : null;
        // No config or an empty whitelist lets every url through. Otherwise the url must begin
        // with one non-empty entry, and a null url never passes.
        if (whiteList == null || whiteList.isEmpty()) {
            return true;
        }
        for (String prefix : whiteList) {
            if (!TextUtils.isEmpty(prefix) && url != null && url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** True when the message was a bridge call (then it went to the listener). */
    boolean dispatch(String message) {
        // Returns false when the text is not a JSON object or has no method, so the alert shows
        // normally. Any other message is claimed, even with no listener or with an unknown method,
        // which is only logged.
        String method;
        String arg1;
        String arg2;
        try {
            JSONObject json = new JSONObject(message);
            method = json.optString("method");
            // A missing or JSON-null argument becomes null, and other values their string form;
            // e.g. {"method":"onPayFinished","arg1":1} gives arg1 "1".
            arg1 = json.isNull("arg1") ? null : json.optString("arg1");
            arg2 = json.isNull("arg2") ? null : json.optString("arg2");
        } catch (JSONException e) {
            return false;
        }
        if (TextUtils.isEmpty(method) || listener == null) {
            return !TextUtils.isEmpty(method);
        }
        WebViewAdapterListener l = listener;
        switch (method) {
            case "onUserLogin": l.onUserLogin(arg1); break;
            case "onUserLogout": l.onUserLogout(); break;
            case "onTokenRefresh": l.onTokenRefresh(arg1); break;
            case "onLogout": l.onLogout(arg1); break;
            case "onUrsMobileLogin": l.onUrsMobileLogin(arg1); break;
            case "onQrcodeLogin": l.onQrcodeLogin(arg1, arg2); break;
            case "onRealnameVerify": l.onRealnameVerify(arg1); break;
            case "onSignOneStepPay": l.onSignOneStepPay(arg1); break;
            // Numeric arguments go through toInt, which returns 0 for null or for text that is not
            // a number.
            case "onPayRedirect": l.onPayRedirect(toInt(arg1)); break;
            case "onPayFinished": l.onPayFinished(toInt(arg1)); break;
            case "onMobileBindRelatedAccount": l.onMobileBindRelatedAccount(arg1); break;
            // One bridge name serves both overloads: with an argument (as
            // onVerifyRelatedMobileWithContent sends) it calls the one-argument form, and without
            // one the form with no arguments.
            case "onVerifyRelatedMobile":
                if (arg1 != null) {
                    l.onVerifyRelatedMobile(arg1);
                } else {
                    l.onVerifyRelatedMobile();
                }
                break;
            case "onMobileChanged": l.onMobileChanged(arg1); break;
            case "jumpToMobileChangePage": l.jumpToMobileChangePage(); break;
            case "onVerify": l.onVerify(arg1); break;
            case "onVerifyFailure": l.onVerifyFailure(arg1); break;
            case "onYiDunAliveDetect": l.onYiDunAliveDetect(arg1); break;
            case "onGLFaceDetect": l.onGLFaceDetect(arg1); break;
            // Only a case-insensitive "true" shows the button; null or any other text gives false.
            case "setBackButton": l.setBackButton("true".equalsIgnoreCase(arg1)); break;
            case "setNavigationVisibility": l.setNavigationVisibility(arg1); break;
            case "clientLog": l.clientLog(arg1); break;
            case "alert": l.alert(arg1); break;
            case "toast": l.toast(arg1); break;
            case "changeNavigationTitle": l.changeNavigationTitle(arg1); break;
            case "saveImage": l.saveImage(arg1); break;
            case "saveToClipboard": l.saveToClipboard(arg1); break;
            case "onError": l.onError(toInt(arg1)); break;
            case "onReady": l.onReady(); break;
            case "closeWindow": l.closeWindow(); break;
            default:
                Logger2.d("WebViewEx: unknown bridge call " + method);
                break;
        }
        return true;
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (listener != null) listener.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The bridge is injected only into non-file urls that pass the whitelist, and before
            // the listener hears of the finish.
            if (url != null && !url.startsWith("file://") && isAllowed(url)) {
                view.evaluateJavascript(BRIDGE_JS, null);
            }
            if (listener != null) listener.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (listener != null) listener.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // With no listener, every url loads in the web view and every request goes through
            // unchanged.
            return listener != null && listener.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return listener != null && listener.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return listener != null ? listener.shouldInterceptRequest(view, url) : null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return listener != null ? listener.shouldInterceptRequest(view, request) : null;
        }
    }

    private class Chrome extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The origin is checked again, so an alert from a url outside the whitelist falls
            // through to the normal dialog even when it carries a bridge message. confirm() ends
            // the alert so the page's script continues, and returning true suppresses the default
            // dialog.
            if (isAllowed(url) && dispatch(message)) {
                result.confirm();
                return true;
            }
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (listener != null) listener.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (listener != null) listener.onReceivedTitle(view, title);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return listener != null && listener.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // A custom handler is asked first; the default handling runs only when it returns
            // false or there is no handler.
            if (customChromeHandle == null || !customChromeHandle.onPermissionRequest(request)) {
                super.onPermissionRequest(request);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
            if (customChromeHandle != null && customChromeHandle.onShowFileChooser(webView, callback, params)) {
                return true;
            }
            // Without a config, upload enabled or an activity, false is returned and the page gets
            // no chooser.
            if (config == null || !config.isEnableUploadFile() || activity == null) {
                return false;
            }
            // A chooser that is still waiting is answered with null first, so only one callback is
            // pending at a time.
            if (pendingFiles != null) {
                pendingFiles.onReceiveValue(null);
            }
            pendingFiles = callback;
            Intent chooser = Intent.createChooser(params.createIntent(),
                    getContext().getString(R.string.netease_mpay_webview_js__select_file_title));
            // The result returns to the activity's onActivityResult under this request code, and
            // the activity has to pass it on to uploadFiles.
            activity.startActivityForResult(chooser, config.getUploadRequestCode());
            return true;
        }
    }
}
