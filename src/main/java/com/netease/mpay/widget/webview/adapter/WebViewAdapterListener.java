package com.netease.mpay.widget.webview.adapter;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * WebView 适配器监听器接口
 * 定义了 WebView 事件的回调方法
 */
public interface WebViewAdapterListener {

    // ====================================================================
    // 页面生命周期事件
    // ====================================================================

    /**
     * 页面开始加载
     * @param webview WebView 对象
     * @param url 页面 URL
     * @param favicon 页面图标
     */
    void onPageStarted(WebView webview, String url, Bitmap favicon);

    /**
     * 页面加载完成
     * @param webview WebView 对象
     * @param url 页面 URL
     */
    void onPageFinished(WebView webview, String url);

    /**
     * 页面加载错误
     * @param webview WebView 对象
     * @param errorCode 错误码
     * @param description 错误描述
     * @param failingUrl 加载失败的 URL
     */
    void onReceivedError(WebView webview, int errorCode, String description, String failingUrl);

    /**
     * 页面错误（简单版本）
     * @param errorCode 错误码
     */
    void onError(int errorCode);

    // ====================================================================
    // WebView 常规事件
    // ====================================================================

    /**
     * WebView 准备完成
     */
    void onReady();

    /**
     * 页面进度变化
     * @param webView WebView 对象
     * @param progress 加载进度 (0-100)
     */
    void onProgressChanged(WebView webView, int progress);

    /**
     * 页面标题变化
     * @param webview WebView 对象
     * @param title 页面标题
     */
    void onReceivedTitle(WebView webview, String title);

    /**
     * 创建新窗口
     * @param view WebView 对象
     * @param isDialog 是否为对话框
     * @param isUserGesture 是否由用户手势触发
     * @param resultMsg 新窗口消息
     * @return 是否处理了该请求
     */
    boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);

    /**
     * 关闭窗口
     */
    void closeWindow();

    // ====================================================================
    // URL 拦截事件
    // ====================================================================

    /**
     * 拦截 URL 加载（新版本）
     * @param webView WebView 对象
     * @param request URL 请求
     * @return true 表示拦截该 URL，false 表示继续加载
     */
    boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request);

    /**
     * 拦截 URL 加载（旧版本）
     * @param webView WebView 对象
     * @param url 要加载的 URL
     * @return true 表示拦截该 URL，false 表示继续加载
     */
    boolean shouldOverrideUrlLoading(WebView webView, String url);

    /**
     * 拦截资源请求（新版本）
     * @param webView WebView 对象
     * @param webResourceRequest 资源请求
     * @return 自定义的响应，null 表示不拦截
     */
    WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest);

    /**
     * 拦截资源请求（旧版本）
     * @param webView WebView 对象
     * @param url 资源 URL
     * @return 自定义的响应，null 表示不拦截
     */
    WebResourceResponse shouldInterceptRequest(WebView webView, String url);

    // ====================================================================
    // JavaScript Bridge 事件
    // ====================================================================

    /**
     * 用户登录回调
     * @param loginRetFormat 登录信息
     */
    void onUserLogin(String loginRetFormat);

    /**
     * 用户登出回调
     */
    void onUserLogout();

    /**
     * 令牌刷新回调
     * @param tokenFormat 令牌信息
     */
    void onTokenRefresh(String tokenFormat);

    /**
     * 登出回调
     * @param reason 登出原因
     */
    void onLogout(String reason);

    /**
     * 手机号登录回调
     * @param loginRetFormat 登录信息
     */
    void onUrsMobileLogin(String loginRetFormat);

    // ====================================================================
    // 绑定与验证事件
    // ====================================================================

    /**
     * 二维码登录
     * @param qrcodeMsg 二维码消息
     * @param userName 用户名
     */
    void onQrcodeLogin(String qrcodeMsg, String userName);

    /**
     * 实名认证结果
     * @param result 验证结果
     */
    void onRealnameVerify(String result);

    /**
     * 一步支付结果
     * @param jsonData 支付结果信息
     */
    void onSignOneStepPay(String jsonData);

    /**
     * 支付重定向
     * @param gwType 网关类型
     */
    void onPayRedirect(int gwType);

    /**
     * 支付完成
     * @param result 结果码
     */
    void onPayFinished(int result);

    /**
     * 关联账号绑定手机
     * @param data 绑定数据
     */
    @Deprecated
    void onMobileBindRelatedAccount(String data);

    /**
     * 关联账号验证手机
     * @param data 验证数据
     */
    void onVerifyRelatedMobile(String data);

    /**
     * 关联账号验证手机 - 无参版本
     */
    @Deprecated
    void onVerifyRelatedMobile();

    /**
     * 手机绑定/切换
     * @param mobileWithHost 手机号
     */
    void onMobileChanged(String mobileWithHost);

    /**
     * 手机切换页面跳转
     */
    void jumpToMobileChangePage();

    /**
     * 验证回调
     * @param data 验证数据
     */
    void onVerify(String data);

    /**
     * 验证失败回调
     * @param data 失败数据
     */
    void onVerifyFailure(String data);

    /**
     * 易盾人脸检测
     * @param data 人脸检测数据
     */
    void onYiDunAliveDetect(String data);

    /**
     * GL Face 面部检测回调
     * @param data 检测结果数据
     */
    void onGLFaceDetect(String data);

    // ====================================================================
    // UI 事件
    // ====================================================================

    /**
     * 设置返回按钮
     * @param show 是否显示
     */
    void setBackButton(boolean show);

    /**
     * 设置导航栏可见性
     * @param jsonData 可见性数据
     */
    void setNavigationVisibility(String jsonData);

    /**
     * JavaScript 日志输出
     * @param log 日志内容
     */
    void clientLog(String log);

    /**
     * JavaScript 提示框
     * @param content 提示内容
     */
    void alert(String content);

    /**
     * 弹出 Toast 提示
     * @param content 提示内容
     */
    void toast(String content);

    /**
     * 修改导航栏标题
     * @param content 新标题
     */
    void changeNavigationTitle(String content);

    /**
     * 保存图片
     * @param base64ImageData 图片数据
     */
    void saveImage(String base64ImageData);

    /**
     * 保存到剪贴板
     * @param content 要复制的内容
     */
    void saveToClipboard(String content);
}
