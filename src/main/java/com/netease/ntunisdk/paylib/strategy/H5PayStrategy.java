/*
 * Starts an H5 payment in one of two ways, picked by H5PayHelper.parsePaymentRequest. In the
 * normal path it launches UniH5PayActivity on the main thread, passing the request as marshalled
 * Parcel bytes plus the id of a callback registered with CallbackManager. In the preload path it
 * builds one H5PayWebView, sets up logging, the user agent and the final URL, and loads the page;
 * the result goes to the caller's callback. The preloaded WebView is kept in an instance field
 * until it is replaced or release() destroys it.
 */
package com.netease.ntunisdk.paylib.strategy;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.personalinfolist.HookManager;
import com.netease.ntunisdk.paylib.api.ErrorResult;
import com.netease.ntunisdk.paylib.api.H5PayParams;
import com.netease.ntunisdk.paylib.api.PaymentCallback;
import com.netease.ntunisdk.paylib.api.PaymentConfig;
import com.netease.ntunisdk.paylib.api.PaymentRequest;
import com.netease.ntunisdk.paylib.api.PaymentResult;
import com.netease.ntunisdk.paylib.h5.H5PayHelper;
import com.netease.ntunisdk.paylib.h5.UniH5PayActivity;
import com.netease.ntunisdk.paylib.h5.webview.H5PayWebView;
import com.netease.ntunisdk.paylib.h5.webview.PayWebViewHelper;
import com.netease.ntunisdk.paylib.h5.webview.PreloadCallback;
import com.netease.ntunisdk.modules.canary.utils.LogHelper;
import com.netease.ntunisdk.paylib.model.CallbackManager;
import com.netease.ntunisdk.paylib.track.H5PaymentClientLog;

/**
 * An instance holds at most one preloaded WebView at a time, in preloadWebView, so a preload
 * request and release() on the same instance act on the same object.
 */
public class H5PayStrategy extends PaymentStrategyWrapper<H5PayParams> {

    private static final String TAG = "H5PayStrategy";
    public static final String VERSION = "1.1.0";

    public static final int VERSIONCODE = 110;
    
    // 预加载的WebView实例
    private H5PayWebView preloadWebView;

    public H5PayStrategy(PaymentConfig config) {
        super(config);
    }

    /**
     * This static method hides the base class's no-op. It is reached by reflection from
     * PreInitRegistryImpl, which looks it up with getDeclaredMethod on this class.
     */
    public static void doStaticPreInit(Context context) {
        PayWebViewHelper.registerToCanaryControl();
    }
    
    @Override
    public void pay(Context context, PaymentRequest<H5PayParams> request, PaymentCallback callback) {
        // Without a callback the request is processed even if the url is missing
        if (context == null || request == null || (callback != null && (request.getParams() == null ||
                request.getParams().toRequestParams() == null ||
                TextUtils.isEmpty((CharSequence) request.getParams().toRequestParams().get("url"))))) {
            // Reached when context or request is null, or when a callback exists and the params,
            // their request map or its url are missing. Failure is reported only if a callback
            // exists; otherwise the call just returns with no result.
            if (callback != null) {
                callback.onFailure(ErrorResult.requestParamsIsNull("Invalid parameters"));
            }
            return;
        }


        // 使用H5PayHelper解析请求参数
        H5PayHelper.PaymentRequestParseResult parseResult = H5PayHelper.parsePaymentRequest(context, request);
        
        // The preload path gets the application context rather than the caller's, because the
        // WebView it builds is kept in preloadWebView after this call returns.
        if (parseResult.isPreloadMode) {
            // 预加载模式
            handlePreloadRequest(context.getApplicationContext(), request, callback, parseResult);
        } else {
            // 普通模式：启动H5支付Activity
            Intent intent = new Intent(context, UniH5PayActivity.class);
            
            // A callback object cannot travel in an Intent, so only the string id from
            // CallbackManager is put in the extras. The id stays null when no callback was given.
            String registeredCallbackId = null;
            if (callback != null) {
                registeredCallbackId = CallbackManager.getInstance().registerCallback(callback);
            }

            // Write request to byte array instead of Parcelable
            Parcel parcel = Parcel.obtain();
            try {
                // On success the request arrives as bytes under h5_payment_request_bytes. If
                // marshalling throws, the request is instead put as a Parcelable under
                // h5_payment_request, so only one of the two keys is set.
                request.writeToParcel(parcel, 0);
                byte[] requestBytes = parcel.marshall();
                intent.putExtra("h5_payment_request_bytes", requestBytes);
            } catch (Exception e) {
                // Fallback: if marshalling fails, pass the request as Parcelable
                LogHelper.e(TAG, "Failed to marshall PaymentRequest, fallback to Parcelable", e);
                intent.putExtra("h5_payment_request", request);
            } finally {
                // Recycling in finally returns the pooled Parcel on both the success and the
                // fallback path.
                parcel.recycle();
            }
            intent.putExtra("isDebug", isDebug());
            intent.putExtra("paymentCallbackId", registeredCallbackId);
            
            // The activity is always started on the main thread. From a background thread the
            // start is posted to the main looper, using the caller's context, and pay returns
            // before it runs.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                HookManager.startActivity(context, intent);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        HookManager.startActivity(context, intent);
                    }
                });
            }
        }
    }

    /**
     * 处理预加载请求
     */
    private void handlePreloadRequest(Context context, PaymentRequest<H5PayParams> request, 
                                     PaymentCallback callback, H5PayHelper.PaymentRequestParseResult parseResult) {
        try {
            LogHelper.d(TAG, "Starting preload WebView");
            
            // pay skips the url check when callback is null, so an empty url can reach here. In
            // that case the method returns without any result and without touching the existing
            // preloadWebView.
            if (TextUtils.isEmpty(parseResult.url)) {
                if (callback != null) {
                    callback.onFailure(ErrorResult.requestParamsIsNull("URL is empty"));
                }
                return;
            }
            
            // 清理旧的预加载WebView
            if (preloadWebView != null) {
                // Only one preload is kept per strategy, so the earlier WebView is destroyed
                // before it is replaced.
                preloadWebView.onDestroy();
            }
            
            // 创建新的预加载WebView
            preloadWebView = new H5PayWebView();
            
            // 初始化日志上传配置
            H5PaymentClientLog.init(H5PayHelper.initializeUploadMap(context, parseResult));
            
            // 配置WebView UA
            H5PayHelper.configureWebViewUserAgent(
                preloadWebView, context, parseResult.gameid, 
                parseResult.channel, context.getPackageName(), parseResult.udid);
            
            // 添加自定义参数
            String finalUrl = H5PayHelper.addCustomParams(
                parseResult.url, parseResult.uni_transaction_id, parseResult.transid, 
                parseResult.base_version, parseResult.channel_version, parseResult.channel_uni_version,
                parseResult.urlCustomParams);
            
            // 使用H5PayHelper中的通用预加载方法
            H5PayHelper.handlePreloadWebView(context, preloadWebView, finalUrl, isDebug(), 
                    parseResult.loadTimeout, new PreloadCallback() {
                // The callback gets a payment-success result that reports preload success, not a
                // completed payment.
                @Override
                public void onPreloadSuccess(String url, long duration) {
                    if (callback != null) {
                        callback.onSuccess(PaymentResult.paymentSuccess("预加载成功"));
                    }
                }
                
                @Override
                public void onPreloadFailed(String url, int errorCode, String description) {
                    // The failure description from the load is appended to the error message. The
                    // errorCode is not forwarded to the callback.
                    if (callback != null) {
                        callback.onFailure(ErrorResult.h5LoadFailError("预加载失败:" + description));
                    }
                }
            });
            
        } catch (Exception e) {
            // Catches any exception from setup or the preload call. By then preloadWebView may
            // already hold the new, partly set up instance.
            LogHelper.e(TAG, "Error during preload", e);
            if (callback != null) {
                callback.onFailure(ErrorResult.unknownError("Error during preload: " + e.getMessage()));
            }
        }
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public void release() {
        // Nulling the field after destroy makes a second release a no-op and makes the next
        // preload create a fresh WebView.
        if (preloadWebView != null) {
            preloadWebView.onDestroy();
            preloadWebView = null;
        }
    }

}
