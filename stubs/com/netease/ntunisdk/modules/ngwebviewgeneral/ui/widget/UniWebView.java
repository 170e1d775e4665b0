/*
 * Stand-in for the maker's general WebView module (ngwebviewgeneral, not part of this project): a
 * WebView with JavaScript on and the configured user agent added.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget;

import android.app.Activity;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebViewConfig;

public class UniWebView extends WebView {
    public UniWebView(Activity activity, WebViewConfig config, Object unused) {
        super(activity);
        getSettings().setJavaScriptEnabled(true);
        if (config.additionalUserAgent != null) {
            getSettings().setUserAgentString(getSettings().getUserAgentString() + " " + config.additionalUserAgent);
        }
    }
}
