/*
 * Receives WeChat SDK callbacks directly and forwards requests and responses to the
 * WeixinCallbackProcessor singleton, dropping them when that singleton is null because the SDK is
 * absent. A static app id, set by registerApp and cleared by unRegisterApp, is mirrored into the
 * processor. onCreate uses that id, or falls back to config entry 9 when the id is null and the
 * entry is a String.
 */
package com.netease.mpay.auth;

import android.app.Activity;
import android.os.Bundle;

import com.netease.mpay.ThirdPartySupport;
import com.netease.mpay.AppContext;
import com.netease.mpay.LifecycleCallback;
import com.netease.mpay.Logger2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeixinHandlerActivity extends Activity implements com.tencent.mm.opensdk.openapi.IWXAPIEventHandler {
    private IWXAPI api;

    /**
     * Static, so it is shared by every instance of this activity and persists between them within
     * the process.
     */
    private static String appId;

    public static WeixinCallbackProcessor getCallbackProcessor() {
        return WeixinCallbackProcessor.getInstance();
    }

    /**
     * Stores the id both here and in the processor, so both entry paths use the same id; if the
     * processor is null, only this field is set.
     */
    public static void registerApp(String appId) {
        WeixinHandlerActivity.appId = appId;
        WeixinCallbackProcessor callbackProcessor = getCallbackProcessor();
        if (callbackProcessor != null) {
            callbackProcessor.setAppId(appId);
        }
    }

    public static void unRegisterApp() {
        appId = null;
        WeixinCallbackProcessor callbackProcessor = getCallbackProcessor();
        if (callbackProcessor != null) {
            callbackProcessor.setAppId(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger2.log("WeixinHandlerActivity onCreate");
        super.onCreate(savedInstanceState);
        // The lifecycle callback is notified before the intent is handled, and only when one has
        // been set.
        LifecycleCallback lifecycleCallback = AppContext.lifecycleCallback;
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityCreated(this);
        }
        // Reads the static id once; a null id falls back to config entry 9, and stays null if that
        // entry is missing or not a String.
        String currentAppId = appId;
        if (currentAppId == null) {
            Object obj = ThirdPartySupport.getConfigObject(this, 9);
            if (obj != null && (obj instanceof String)) {
                currentAppId = (String) obj;
            }
        }
        api = WXAPIFactory.createWXAPI(this, currentAppId, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        WeixinCallbackProcessor callbackProcessor = getCallbackProcessor();
        if (callbackProcessor != null) {
            callbackProcessor.handleWXReq(this, baseReq);
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Logger2.log("WeixinAuth onResp");
        WeixinCallbackProcessor callbackProcessor = getCallbackProcessor();
        if (callbackProcessor != null) {
            callbackProcessor.handleWXResp(this, baseResp);
        }
    }
}
