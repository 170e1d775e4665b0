package com.netease.mpay.widget.webview.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.netease.mpay.widget.webview.js.third.CustomChromeHandle;

/**
 * WebView 适配器接口
 * 定义了 WebView 的标准操作接口，支持多种 WebView 实现
 */
public interface WebViewAdapter {

    /**
     * 初始化 WebView
     * @param activity Activity 上下文
     * @param config WebView 初始化配置
     * @param listener WebView 事件监听器
     */
    void initialize(Activity activity, WebViewAdapterConfig config, WebViewAdapterListener listener);

    /**
     * 加载 URL
     * @param url 要加载的 URL
     */
    void loadUrl(String url);

    /**
     * 重新加载当前页面
     */
    void reload();

    /**
     * 返回上一页
     */
    void goBack();

    /**
     * 是否可以返回上一页
     * @return true 表示可以返回
     */
    boolean canGoBack();

    /**
     * 恢复 WebView 的计时器
     */
    void resumeTimers();

    /**
     * 销毁 WebView，释放资源
     */
    void destroy();

    /**
     * 获取 WebView 视图对象
     * @return WebView 的 View 对象
     */
    View getView();

    /**
     * 获取 WebView 设置对象
     * @return WebSettings 对象
     */
    WebSettings getSettings();

    /**
     * 执行 JavaScript 代码
     * @param script JavaScript 代码
     * @param callback 结果回调
     */
    void evaluateJavascript(String script, ValueCallback<String> callback);

    /**
     * 设置自定义 WebViewClient
     * @param client 自定义的 WebViewClient
     */
    void setWebViewClient(WebViewClient client);

    /**
     * 设置自定义 ChromeClient 回调
     * @param handle 自定义 ChromeClient 回调处理
     */
    void setCustomChromeClient(CustomChromeHandle handle);

    /**
     * 设置下载监听器
     * @param listener 下载监听器
     */
    void setDownloadListener(DownloadListener listener);

    /**
     * 设置滚动条样式
     * @param scrollBarStyle 滚动条样式
     */
    void setScrollBarStyle(int scrollBarStyle);

    /**
     * 处理文件上传
     * @param resultCode 结果码
     * @param data Intent 数据
     */
    void uploadFiles(int resultCode, Intent data);

    /**
     * 获取 WebView 的历史记录
     * @return WebBackForwardList 对象
     */
    WebBackForwardList copyBackForwardList();

    /**
     * 移除所有视图（包括 WebView 及其子视图）
     */
    void removeAllViews();
}
