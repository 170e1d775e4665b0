/*
 * Receives the DouYin SDK callback directly. On creation it notifies the app's lifecycle callback
 * if one is set, then reads the client key from config entry 21. It either broadcasts failure or
 * lets the DouYin open API parse its intent with itself as the handler. Responses and error
 * intents are forwarded to the DouYinCallbackProcessor singleton, which broadcasts the result;
 * they are dropped when that singleton is null because the SDK is absent.
 */
package com.netease.mpay.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.netease.mpay.R;
import com.netease.mpay.ThirdPartySupport;
import com.netease.mpay.AppContext;
import com.netease.mpay.LifecycleCallback;
import com.netease.mpay.Logger2;

public class DouYinHandlerActivity extends Activity implements com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler {
    private DouYinOpenApi api;
    private Resources resources;

    /**
     * Returns null when the DouYin SDK classes cannot be loaded, so each caller checks for null
     * before forwarding.
     */
    public static DouYinCallbackProcessor getCallbackProcessor() {
        return DouYinCallbackProcessor.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger2.log("DouYinHandlerActivity onCreate");
        super.onCreate(savedInstanceState);
        LifecycleCallback lifecycleCallback = AppContext.lifecycleCallback;
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityCreated(this);
        }
        resources = getResources();
        String clientKey = null;
        try {
            // A lookup exception is logged and leaves clientKey null, which is then handled as a
            // missing key.
            clientKey = (String)ThirdPartySupport.getConfigObject(this, 21);
        } catch (Exception e) {
            Logger2.logException(e);
        }
        if (TextUtils.isEmpty(clientKey)) {
            AuthResultBroadcaster broadcaster = new AuthResultBroadcaster(1, resources.getString(R.string.netease_mpay__login_failed));
            broadcaster.send(this, "com.netease.mpay.auth.DouYinAuthBroadCast");
        } else {
            api = DouYinOpenApiFactory.create(this);
            api.handleIntent(getIntent(), this);
        }
    }

    @Override
    public void onErrorIntent(Intent intent) {
        DouYinCallbackProcessor callbackProcessor = getCallbackProcessor();
        if (callbackProcessor != null) {
            callbackProcessor.handleDYErrorIntent(this);
        }
    }

    @Override
    public void onReq(com.bytedance.sdk.open.aweme.common.model.BaseReq req) {
    }

    @Override
    public void onResp(com.bytedance.sdk.open.aweme.common.model.BaseResp resp) {
        Logger2.log("DouYinAuth onResp");
        DouYinCallbackProcessor callbackProcessor = getCallbackProcessor();
        if (callbackProcessor != null) {
            callbackProcessor.handleDYResp(this, resp);
        }
    }
}
