/*
 * Builds a new WebViewAdapter on each call. It first makes sure WebViewConfigManager is
 * initialised, then asks it for the WebView type and maps that type to a concrete adapter class.
 */
package com.netease.mpay.widget.webview.adapter;

import android.content.Context;

import com.netease.mpay.Logger2;
import com.netease.mpay.widget.webview.adapter.internal.ngwebview.UniWebViewAdapter;
import com.netease.mpay.widget.webview.adapter.internal.webviewex.WebViewExAdapter;

/**
 * WebView 适配器工厂类
 *
 * 根据 WebViewConfigManager 给出的 WebView 类型创建对应的适配器实例。
 */
public class WebViewAdapterFactory {

    private static final String TAG = "WebViewAdapterFactory";

    private WebViewAdapterFactory() {
        // 私有构造函数，防止实例化
    }

    /**
     * 创建 WebView 适配器实例
     *
     * @param context 用于初始化配置管理器
     * @return 新的 WebViewAdapter 实例
     */
    public static WebViewAdapter create(Context context) {
        // 初始化配置管理器（如果尚未初始化）
        WebViewConfigManager.init(context.getApplicationContext());

        // The type and its config source are logged before choosing, so the log shows which
        // adapter each create call produced.
        WebViewType type = WebViewConfigManager.getWebViewType();
        Logger2.d(TAG + ": Creating WebViewAdapter, type=" + type.name()
                + ", source=" + WebViewConfigManager.getConfigSource());

        // NGWEBVIEW maps to UniWebViewAdapter, while MPAYWEBVIEW and any other enum value fall
        // through to WebViewExAdapter.
        switch (type) {
            case NGWEBVIEW:
                return new UniWebViewAdapter();

            case MPAYWEBVIEW:
            default:
                return new WebViewExAdapter();
        }
    }
}
