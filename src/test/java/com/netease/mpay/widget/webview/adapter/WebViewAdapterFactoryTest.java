/*
 * Checks that the adapter built by WebViewAdapterFactory routes JS bridge messages to a
 * WebViewAdapterListener only for pages on the configured white list. The messages are sent as
 * JSON in a JavaScript alert. A dynamic proxy implements the listener and records each call, and
 * alert feeds a message straight into the chrome client the adapter set on the WebView. A call
 * counts only when the client reports the alert handled and also confirms it.
 */
package com.netease.mpay.widget.webview.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.netease.mpay.widget.webview.adapter.internal.webviewex.WebViewExAdapter;
import com.netease.mpay.widget.webview.js.WebViewEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewAdapterFactoryTest {
    /** Records each listener call as "name(args)". */
    private static WebViewAdapterListener recorder(final List<String> calls) {
        // Every interface method is routed to this handler. A call with no arguments is recorded
        // as name(), otherwise as name[a, b]. Boolean methods answer false and all others null,
        // because returning null for a primitive boolean would throw on unboxing.
        return (WebViewAdapterListener) Proxy.newProxyInstance(WebViewAdapterListener.class.getClassLoader(),
                new Class[]{WebViewAdapterListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "()" : Arrays.asList(args).toString()));
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
    }

    private static boolean alert(WebView view, String url, String message) {
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // The one-element array lets the lambda set a flag the method can read afterwards, since a
        // lambda cannot assign a captured local.
        final boolean[] confirmed = {false};
        boolean handled = chrome.onJsAlert(view, url, message, new JsResult(result -> confirmed[0] = true) {
        });
        return handled && confirmed[0];
    }

    @Test
    public void jsBridgeCallsReachTheListenerOnWhitelistedPages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewAdapter adapter = WebViewAdapterFactory.create(activity);
        assertTrue(adapter instanceof WebViewExAdapter);
        WebViewEx webView = new WebViewEx(activity);
        ((WebViewExAdapter) adapter).setWebView(webView);
        List<String> calls = new ArrayList<>();
        adapter.initialize(activity, new WebViewAdapterConfig(false, "5.21.0", false, "phone")
                .setWhiteList(Arrays.asList("https://mpay.example/")), recorder(calls));

        // The fields arg1 and arg2 become the listener's arguments in order, and a message without
        // them calls the no-argument method.
        assertTrue(alert(webView, "https://mpay.example/pay", "{\"method\":\"onPayFinished\",\"arg1\":\"3\"}"));
        assertTrue(alert(webView, "https://mpay.example/pay", "{\"method\":\"onQrcodeLogin\",\"arg1\":\"c\",\"arg2\":\"e\"}"));
        assertTrue(alert(webView, "https://mpay.example/pay", "{\"method\":\"onVerifyRelatedMobile\"}"));
        assertEquals(Arrays.asList("onPayFinished[3]", "onQrcodeLogin[c, e]", "onVerifyRelatedMobile()"), calls);

        // A page outside the white list and a message that is not JSON are both left unhandled and
        // never reach the listener, so the count stays at 3.
        assertFalse(alert(webView, "https://other.example/", "{\"method\":\"closeWindow\"}"));
        assertFalse(alert(webView, "https://mpay.example/pay", "plain text"));
        assertEquals(3, calls.size());
    }
}
