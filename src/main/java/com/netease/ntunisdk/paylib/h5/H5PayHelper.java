/*
 * Turns a PaymentRequest into a flat parse result, then uses it to seed the client log fields, tag
 * the WebView's user agent, build the cashier address, and load that address while watching for
 * success, failure or timeout. UniH5PayActivity calls them in that order. The methods are static
 * and keep no state between calls; the load watcher keeps its once-only flag inside each call.
 */
package com.netease.ntunisdk.paylib.h5;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.ntunisdk.paylib.api.H5PayParams;
import com.netease.ntunisdk.paylib.api.PaymentRequest;
import com.netease.ntunisdk.paylib.h5.webview.H5PayWebView;
import com.netease.ntunisdk.paylib.h5.webview.PreloadCallback;
import com.netease.ntunisdk.paylib.strategy.H5PayStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * What the H5 payment's preload and its activity share: reading a request, the cashier address,
 * the WebView's setup and the watched page load.
 */
public class H5PayHelper {

    /**
     * Used when the request has no numeric LOAD_TIMEOUT: a page still loading after 10000 ms is
     * reported as failed.
     */
    private static final long DEFAULT_LOAD_TIMEOUT = 10000;

    /**
     * The values of an H5PayParams; strings are "" when unset.
     */
    public static class PaymentRequestParseResult {
        public boolean isPreloadMode;
        public String url;
        public String gameid;
        public String channel;
        public String udid;
        public String uni_transaction_id;
        public String transid;
        public String base_version;
        public String channel_version;
        public String channel_uni_version;
        public Map<String, String> urlCustomParams = new HashMap<>();
        public long loadTimeout = DEFAULT_LOAD_TIMEOUT;
    }

    public static PaymentRequestParseResult parsePaymentRequest(Context context, PaymentRequest<H5PayParams> request) {
        // Null params or a null map parse like an empty map: preload off, every string "" and the
        // default timeout.
        Map<String, Object> values = request.getParams() == null ? null : request.getParams().toRequestParams();
        if (values == null) {
            values = new HashMap<>();
        }
        PaymentRequestParseResult result = new PaymentRequestParseResult();
        // Only a Boolean true turns preload on; the string "true" leaves it off.
        result.isPreloadMode = Boolean.TRUE.equals(values.get(H5PayParams.PRELOAD));
        result.url = string(values, H5PayParams.URL);
        result.gameid = string(values, H5PayParams.GAMEID);
        result.channel = string(values, H5PayParams.CHANNEL);
        result.udid = string(values, H5PayParams.UDID);
        result.uni_transaction_id = string(values, H5PayParams.UNI_TRANSACTION_ID);
        result.transid = string(values, H5PayParams.TRANSID);
        result.base_version = string(values, H5PayParams.BASE_VERSION);
        result.channel_version = string(values, H5PayParams.CHANNEL_VERSION);
        result.channel_uni_version = string(values, H5PayParams.CHANNEL_UNI_VERSION);
        Object custom = values.get(H5PayParams.URL_CUSTOM_PARAMS);
        // Keys and values of any type become strings through String.valueOf; a value under this
        // key that is not a Map is ignored.
        if (custom instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) custom).entrySet()) {
                result.urlCustomParams.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        Object timeout = values.get(H5PayParams.LOAD_TIMEOUT);
        // Any Number counts and is cut to a long, so 2500.7 gives 2500 ms; the string "2500" is
        // ignored and the default stays.
        if (timeout instanceof Number) {
            result.loadTimeout = ((Number) timeout).longValue();
        }
        return result;
    }

    /**
     * A missing or null value gives "", and anything else gives its String.valueOf text, so an
     * Integer 123 gives "123".
     */
    private static String string(Map<String, Object> values, String key) {
        Object value = values.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /** The fields of the payment's client log lines. */
    public static Map<String, String> initializeUploadMap(Context context, PaymentRequestParseResult parseResult) {
        Map<String, String> fields = new HashMap<>();
        fields.put("gameid", parseResult.gameid);
        fields.put("channel", parseResult.channel);
        fields.put("udid", parseResult.udid);
        fields.put("transid", parseResult.transid);
        fields.put("uni_transaction_id", parseResult.uni_transaction_id);
        fields.put("packagename", context.getPackageName());
        return fields;
    }

    /** The cashier page learns the game and the device from the user agent. */
    public static void configureWebViewUserAgent(H5PayWebView view, Context context, String gameid, String channel,
                                                 String packageName, String udid) {
        // Appends to the default agent instead of replacing it. Since getWebView makes the view on
        // its first call, this call also fixes the context the view is built with.
        WebSettings settings = view.getWebView(context).getSettings();
        settings.setUserAgentString(settings.getUserAgentString() + " UniH5Pay/" + H5PayStrategy.VERSION
                + " (gameid=" + gameid + "; channel=" + channel + "; packagename=" + packageName
                + "; udid=" + udid + ")");
    }

    /** The cashier address with the ids, versions and custom params that are set. */
    public static String addCustomParams(String url, String uni_transaction_id, String transid, String base_version,
                                         String channel_version, String channel_uni_version,
                                         Map<String, String> urlCustomParams) {
        // Custom params go in after the fixed ones, so a custom key such as transid replaces the
        // request's own value.
        Map<String, String> params = new HashMap<>();
        params.put("uni_transaction_id", uni_transaction_id);
        params.put("transid", transid);
        params.put("base_version", base_version);
        params.put("channel_version", channel_version);
        params.put("channel_uni_version", channel_uni_version);
        if (urlCustomParams != null) {
            params.putAll(urlCustomParams);
        }
        // buildUpon keeps any query already in url and appendQueryParameter adds to it, so a key
        // present in both ends up twice.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Empty values are skipped: with only transid set to T1, just transid=T1 is appended.
            // HashMap order means the appended params have no fixed order.
            if (!TextUtils.isEmpty(param.getValue())) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        return builder.build().toString();
    }

    /**
     * Loads the page on the main thread and reports once: loaded, failed (main frame), or not
     * loaded within loadTimeout ms.
     */
    public static void handlePreloadWebView(Context context, H5PayWebView view, final String url, boolean isDebug,
                                            long loadTimeout, final PreloadCallback callback) {
        WebView webView = view.getWebView(context);
        // This switch is static and covers every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(isDebug);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        final long start = SystemClock.elapsedRealtime();
        // A one-element array so the anonymous classes can set it. Each path checks and sets it
        // first, so only one result is reported even when a timeout, an error and a finish all
        // arrive. All three run on the main thread, so no lock is needed.
        final boolean[] reported = {false};
        final Handler handler = new Handler(Looper.getMainLooper());
        // Fires loadTimeout ms after posting unless a finish or an error removed it first.
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (!reported[0]) {
                    reported[0] = true;
                    callback.onPreloadFailed(url, WebViewClient.ERROR_TIMEOUT, "timeout");
                }
            }
        };
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                if (!reported[0]) {
                    reported[0] = true;
                    handler.removeCallbacks(timeout);
                    // Duration counts from just before the client was set, so setup time is
                    // included.
                    callback.onPreloadSuccess(url, SystemClock.elapsedRealtime() - start);
                }
            }

            /** Called for the main frame only. */
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (!reported[0]) {
                    reported[0] = true;
                    handler.removeCallbacks(timeout);
                    callback.onPreloadFailed(url, errorCode, description);
                }
            }
        });
        // Posted before loadUrl so a load that stalls from the start is still reported.
        handler.postDelayed(timeout, loadTimeout);
        webView.loadUrl(url);
    }
}
