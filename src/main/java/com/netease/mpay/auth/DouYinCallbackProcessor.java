/*
 * Turns the DouYin login callback into a broadcast of the auth result on the DouYin auth action. A
 * lazily created singleton registers itself with the API event manager for the DouYin platform.
 * When a hosting activity is created, it reads the client key from config entry 21 and either
 * broadcasts failure at once or hands the activity's intent to the DouYin open API with an inner
 * handler. That handler routes responses and error intents to handleDYResp and
 * handleDYErrorIntent, which broadcast code 0 with the auth code on success and code 1 with the
 * localized login-failed text otherwise.
 */
package com.netease.mpay.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.netease.mpay.R;
import com.netease.mpay.callback.AbstractApiEventListener;
import com.netease.mpay.callback.ApiEventManager;
import com.netease.mpay.callback.Platform;
import com.netease.mpay.ThirdPartySupport;
import com.netease.mpay.Logger2;
import com.netease.mpay.ThemeManager;

public class DouYinCallbackProcessor extends AbstractApiEventListener {
    private DouYinOpenApi openApi;
    private Resources resources;

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile DouYinCallbackProcessor instance = null;

    /**
     * Creates and registers the singleton at most once under the class lock; once it exists, the
     * outer null check skips the lock.
     */
    public static DouYinCallbackProcessor getInstance() {
        if (instance == null) {
            synchronized (DouYinCallbackProcessor.class) {
                if (instance == null) {
                    // If the DouYin SDK classes cannot be loaded, NoClassDefFoundError is caught
                    // and null is returned, so every caller must check for null.
                    try {
                        instance = new DouYinCallbackProcessor();
                        ApiEventManager.getInstance().registerListener(Platform.DOUYIN, instance);
                    } catch (NoClassDefFoundError e) {
                        Logger2.logError("DouYinCallbackProcessor: DouYin SDK not found, getInstance returns null");
                        return null;
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Package-private, so instances come from getInstance or from other classes in this package.
     */
    DouYinCallbackProcessor() {
    }

    /**
     * Broadcasts failure code 1 with the localized login-failed text; the inner handler and
     * DouYinHandlerActivity call it when the SDK reports an error intent.
     */
    public void handleDYErrorIntent(Activity activity) {
        AuthResultBroadcaster broadcaster = new AuthResultBroadcaster(1, activity.getResources().getString(R.string.netease_mpay__login_failed));
        broadcaster.send(activity, "com.netease.mpay.auth.DouYinAuthBroadCast");
    }

    /**
     * Catching NoClassDefFoundError lets a missing DouYin SDK end in a failure broadcast instead
     * of an uncaught error; the text is read through ThemeManager rather than from stored
     * resources.
     */
    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        try {
            processActivityCreate(activity, savedInstanceState);
        } catch (NoClassDefFoundError e) {
            Logger2.logError("DouYinCallbackProcessor: DouYin SDK not found on onActivityCreate, degrading safely");
            String loginFailedStr = ThemeManager.getString(activity, R.string.netease_mpay__login_failed);
            AuthResultBroadcaster broadcaster = new AuthResultBroadcaster(1, loginFailedStr);
            broadcaster.send(activity, "com.netease.mpay.auth.DouYinAuthBroadCast");
        }
    }

    private void processActivityCreate(Activity activity, Bundle savedInstanceState) {
        resources = activity.getResources();
        String clientKey = null;
        // An exception during lookup is logged and leaves clientKey null, which the empty check
        // below treats the same as a missing key.
        try {
            clientKey = (String)ThirdPartySupport.getConfigObject(activity, 21);
        }catch (Exception e) {
            Logger2.logException(e);
        }
        // Logs only whether the key is present, never its value.
        Logger2.log("DouYinCallbackProcessor onActivityCreate: activity=" +
                activity.getClass().getSimpleName() + " clientKey=" + (TextUtils.isEmpty(clientKey) ? "null" : "ok"));

        if (TextUtils.isEmpty(clientKey)) {
            AuthResultBroadcaster broadcaster = new AuthResultBroadcaster(1, resources.getString(R.string.netease_mpay__login_failed));
            broadcaster.send(activity, "com.netease.mpay.auth.DouYinAuthBroadCast");
        } else {
            // The SDK parses the intent and calls back into a DouYinApiEventHandler bound to this
            // activity; openApi keeps only the most recent instance.
            openApi = DouYinOpenApiFactory.create(activity);
            openApi.handleIntent(activity.getIntent(), new DouYinApiEventHandler(activity));
        }
    }

    public void handleDYResp(Activity activity, BaseResp resp) {
        // A null response produces no broadcast at all.
        if (resp == null) {
            return;
        }
        Logger2.log("DouYinAuth onResp: type=" + resp.getType() + " isSuccess=" + resp.isSuccess());
        try {
            // Only type 2 is handled as an authorization response; any other type sends nothing.
            if (resp.getType() == 2) {
                Authorization.Response r = (Authorization.Response) resp;
                // The returned state must pass AuthStateChecker. A rejected state throws into the
                // catch below, so it is reported as code 1, just like a failed cast. For example,
                // a successful response with a valid state and authCode "abc" sends code 0 with
                // "abc", while a successful response with an empty authCode sends code 1.
                if (new AuthResultBroadcaster.AuthStateChecker(activity).isValidState(r.state)) {
                    if (resp.isSuccess() && !TextUtils.isEmpty(r.authCode)) {
                        AuthResultBroadcaster broadcaster = new AuthResultBroadcaster(0, r.authCode);
                        broadcaster.send(activity, "com.netease.mpay.auth.DouYinAuthBroadCast");
                    } else {
                        AuthResultBroadcaster broadcaster = new AuthResultBroadcaster(1, activity.getResources().getString(R.string.netease_mpay__login_failed));
                        broadcaster.send(activity, "com.netease.mpay.auth.DouYinAuthBroadCast");
                    }
                } else {
                    throw new Exception();
                }
            }
        } catch (Exception e) {
            AuthResultBroadcaster broadcaster = new AuthResultBroadcaster(1, activity.getResources().getString(R.string.netease_mpay__login_failed));
            broadcaster.send(activity, "com.netease.mpay.auth.DouYinAuthBroadCast");
        }
    }

    /**
     * Bridges SDK callbacks for one activity to the outer processor; incoming requests are
     * ignored.
     */
    private class DouYinApiEventHandler implements com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler {
        private final Activity activity;

        DouYinApiEventHandler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onReq(com.bytedance.sdk.open.aweme.common.model.BaseReq req) {
        }

        @Override
        public void onResp(com.bytedance.sdk.open.aweme.common.model.BaseResp resp) {
            DouYinCallbackProcessor.this.handleDYResp(activity, resp);
        }

        @Override
        public void onErrorIntent(Intent intent) {
            DouYinCallbackProcessor.this.handleDYErrorIntent(activity);
        }
    }
}
