/*
 * Lets a caller take over WebViewEx's permission requests and file choosers. Returning false
 * leaves the request to the default handling; returning true for the chooser means the caller
 * answers the callback.
 */
package com.netease.mpay.widget.webview.js.third;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A page's own handling of permission requests and file choosers; true when it handled one.
 */
public interface CustomChromeHandle {
    boolean onPermissionRequest(PermissionRequest request);

    boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
}
