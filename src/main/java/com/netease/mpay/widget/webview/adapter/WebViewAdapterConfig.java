package com.netease.mpay.widget.webview.adapter;

import java.util.List;

/**
 * WebView 适配器配置类
 * 用于配置 WebView 的初始化参数，支持链式调用
 */
public class WebViewAdapterConfig {

    // 必需参数
    private boolean landscape;
    private String versionCode;
    private boolean debugMode;
    private String deviceType;

    // 可选参数
    private boolean enableUploadFile;
    /**
     * Stays 0 until enableUploadFile is called; read it only when isEnableUploadFile returns true.
     */
    private int uploadRequestCode;
    /**
     * Optional values stay null unless their setter is called, so readers must handle null.
     */
    private String additionalUserAgent;
    private String customJS;
    private String languageCode;
    private List<String> jsBridgeWhiteList;

    /**
     * 构造函数 - 必需参数
     *
     * @param landscape  是否为横屏模式
     * @param versionCode 版本号
     * @param debugMode  是否为调试模式
     * @param deviceType 设备类型标识
     */
    public WebViewAdapterConfig(boolean landscape, String versionCode, boolean debugMode, String deviceType) {
        // There are no null checks here; versionCode and deviceType are stored as given.
        this.landscape = landscape;
        this.versionCode = versionCode;
        this.debugMode = debugMode;
        this.deviceType = deviceType;
    }

    /**
     * 启用文件上传功能
     *
     * @param requestCode 文件上传的请求码
     * @return 配置对象，支持链式调用
     */
    public WebViewAdapterConfig enableUploadFile(int requestCode) {
        // No method sets this back to false, so upload stays enabled for the life of this object.
        this.enableUploadFile = true;
        this.uploadRequestCode = requestCode;
        return this;
    }

    /**
     * 设置额外的 User-Agent
     *
     * @param userAgent 额外的 User-Agent 字符串
     * @return 配置对象，支持链式调用
     */
    public WebViewAdapterConfig setAdditionalUserAgent(String userAgent) {
        this.additionalUserAgent = userAgent;
        return this;
    }

    /**
     * 设置自定义 JavaScript 代码
     *
     * @param customJS 自定义 JavaScript 代码
     * @return 配置对象，支持链式调用
     */
    public WebViewAdapterConfig setCustomJS(String customJS) {
        this.customJS = customJS;
        return this;
    }

    /**
     * 设置语言代码
     *
     * @param languageCode 语言代码
     * @return 配置对象，支持链式调用
     */
    public WebViewAdapterConfig setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
        return this;
    }

    /**
     * 设置 JavaScript Bridge 白名单
     *
     * @param whiteList JavaScript Bridge 白名单
     * @return 配置对象，支持链式调用
     */
    public WebViewAdapterConfig setWhiteList(List<String> whiteList) {
        // Keeps the caller's list itself, not a copy, so later changes to that list show through
        // getJsBridgeWhiteList.
        this.jsBridgeWhiteList = whiteList;
        return this;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public boolean isEnableUploadFile() {
        return enableUploadFile;
    }

    public int getUploadRequestCode() {
        return uploadRequestCode;
    }

    public String getAdditionalUserAgent() {
        return additionalUserAgent;
    }

    public String getCustomJS() {
        return customJS;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public List<String> getJsBridgeWhiteList() {
        return jsBridgeWhiteList;
    }
}
