/*
 * Turns WeChat SDK callbacks into results for the login flow. A lazily created singleton registers
 * for the WeChat platform with the API event manager. On activity creation it builds a WeChat API
 * from the app id and hands the activity's intent to an inner handler. Auth responses are checked
 * with AuthStateChecker and broadcast on the WeChat auth action with codes 0 to 3, while pay
 * responses only finish the activity. An app id set through setAppId takes precedence over config
 * entry 9, which is read only while no id is set.
 */
package com.netease.mpay.auth;

import android.app.Activity;
import android.os.Bundle;

import com.netease.mpay.R;
import com.netease.mpay.callback.AbstractApiEventListener;
import com.netease.mpay.callback.ApiEventManager;
import com.netease.mpay.callback.Platform;
import com.netease.mpay.ThirdPartySupport;
import com.netease.mpay.Logger2;
import com.netease.mpay.ThemeManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeixinCallbackProcessor extends AbstractApiEventListener {
    private IWXAPI api;
    /**
     * Set through setAppId, which WeixinHandlerActivity.registerApp and unRegisterApp call; null
     * means the config value is looked up on each activity creation.
     */
    private String appId;

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile WeixinCallbackProcessor instance = null;

    public static WeixinCallbackProcessor getInstance() {
        if (instance == null) {
            synchronized (WeixinCallbackProcessor.class) {
                if (instance == null) {
                    // If the WeChat SDK classes cannot be loaded, NoClassDefFoundError is caught
                    // and null is returned, so callers must check for null.
                    try {
                        instance = new WeixinCallbackProcessor();
                        ApiEventManager.getInstance().registerListener(Platform.WECHAT, instance);
                    } catch (NoClassDefFoundError e) {
                        Logger2.logError("WeixinCallbackProcessor: WeChat SDK not found, getInstance returns null");
                        return null;
                    }
                }
            }
        }
        return instance;
    }

    WeixinCallbackProcessor() {
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Requests from WeChat are accepted and ignored.
     */
    public void handleWXReq(Activity activity, BaseReq req) {
    }

    public void handleWXResp(Activity activity, BaseResp resp) {
        if (resp == null) {
            return;
        }
        Logger2.log("WeixinAuth onResp: type=" + resp.getType() + " errCode=" + resp.errCode);
        // Only auth and pay response types are acted on; any other type matches no case and does
        // nothing.
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                Logger2.log("WeixinAuth onResp of oauth: errCode=" + resp.errCode);
                OauthResultHandler oauthResultHandler = new OauthResultHandler(activity, resp);
                oauthResultHandler.dispatchResult();
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                Logger2.log("WeixinAuth onResp of pay: errCode=" + resp.errCode);
                // A pay response sends no broadcast and only finishes the hosting activity,
                // whatever its errCode.
                new PayResultHandler(activity).finishActivity();
                break;
        }
    }

    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        // Catching NoClassDefFoundError turns a missing WeChat SDK into a failure broadcast on the
        // WeChat auth action.
        try {
            processActivityCreate(activity, savedInstanceState);
        } catch (NoClassDefFoundError e) {
            Logger2.logError("WeixinCallbackProcessor: WeChat SDK not found on onActivityCreate, degrading safely");
            String loginFailedStr = ThemeManager.getString(activity, R.string.netease_mpay__login_failed);
            AuthResultBroadcaster broadcaster = new AuthResultBroadcaster(1, loginFailedStr);
            broadcaster.send(activity, "com.netease.mpay.auth.WeixinAuthBroadCast");
        }
    }

    private void processActivityCreate(Activity activity, Bundle savedInstanceState) {
        // The field is read once into a local, so the check and its use see the same value. When
        // it is null, config entry 9 is used only if it holds a String; otherwise the id stays
        // null and is still passed to createWXAPI.
        String currentAppId = appId;
        if (currentAppId == null) {
            Object value = ThirdPartySupport.getConfigObject(activity, 9);
            if (value instanceof String) {
                currentAppId = (String) value;
            }
        }

        Logger2.log("WeixinCallbackProcessor onActivityCreate: activity=" +
                activity.getClass().getSimpleName() + " appId=" + currentAppId);

        // The SDK parses the intent and calls back into a WeixinApiEventHandler bound to this
        // activity; api keeps only the most recent instance.
        api = WXAPIFactory.createWXAPI(activity, currentAppId, false);
        api.handleIntent(activity.getIntent(), new WeixinApiEventHandler(activity));
    }

    /**
     * Internal API event handler that delegates to WeixinCallbackProcessor.
     */
    private class WeixinApiEventHandler implements IWXAPIEventHandler {
        private final Activity activity;

        WeixinApiEventHandler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onReq(BaseReq req) {
            WeixinCallbackProcessor.this.handleWXReq(activity, req);
        }

        @Override
        public void onResp(BaseResp resp) {
            WeixinCallbackProcessor.this.handleWXResp(activity, resp);
        }
    }

    private static class OauthResultHandler {
        private final Activity activity;
        private final SendAuth.Resp resp;

        /**
         * The response is kept only if the cast to SendAuth.Resp succeeds and its state passes
         * AuthStateChecker. A wrong type or a rejected state is logged and leaves resp null, which
         * dispatchResult reports as code 1.
         */
        OauthResultHandler(Activity activity, BaseResp resp) {
            this.activity = activity;

            SendAuth.Resp result;
            try {
                result = (SendAuth.Resp) resp;
                String state = result.state;
                if (new AuthResultBroadcaster.AuthStateChecker(activity).isValidState(state)) {
                } else {
                    throw new Exception();
                }
            } catch (Exception e) {
                Logger2.logException(e);
                result = null;
            }
            this.resp = result;
        }

        // Result codes: 0 success, 1 failure, 2 cancelled, 3 denied
        public void dispatchResult() {
            if (resp == null) {
                AuthResultBroadcaster broadcaster = new AuthResultBroadcaster(1, ThemeManager.getString(activity, R.string.netease_mpay__login_failed));
                broadcaster.send(activity, "com.netease.mpay.auth.WeixinAuthBroadCast");

            } else {
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        AuthResultBroadcaster broadcaster = new AuthResultBroadcaster(0, resp.code);
                        broadcaster.send(activity, "com.netease.mpay.auth.WeixinAuthBroadCast");
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        broadcaster = new AuthResultBroadcaster(2, ThemeManager.getString(activity, R.string.netease_mpay__login_failed));
                        broadcaster.send(activity, "com.netease.mpay.auth.WeixinAuthBroadCast");
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        broadcaster = new AuthResultBroadcaster(3, ThemeManager.getString(activity, R.string.netease_mpay__login_failed));
                        broadcaster.send(activity, "com.netease.mpay.auth.WeixinAuthBroadCast");
                        break;
                    default:
                        broadcaster = new AuthResultBroadcaster(1, ThemeManager.getString(activity, R.string.netease_mpay__login_failed));
                        broadcaster.send(activity, "com.netease.mpay.auth.WeixinAuthBroadCast");
                        break;
                }
            }
        }
    }

    /**
     * Holds the activity only so that it can be finished after a pay response.
     */
    private static class PayResultHandler {
        private final Activity activity;

        PayResultHandler(Activity activity) {
            this.activity = activity;
        }

        public void finishActivity() {
            activity.finish();
        }
    }
}
