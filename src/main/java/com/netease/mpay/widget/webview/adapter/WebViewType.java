package com.netease.mpay.widget.webview.adapter;

/**
 * WebView 类型枚举
 */
public enum WebViewType {
    /**
     * 默认类型，对应 WebViewExAdapter
     */
    MPAYWEBVIEW,

    /**
     * 对应 UniWebViewAdapter
     */
    NGWEBVIEW,


}
