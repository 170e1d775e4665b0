/*
 * Stand-in for the DouYin open SDK (no registry serves it): the API object that
 * DouYinOpenApiFactory makes. A request goes to the first installed DouYin app that has an
 * activity for its action, in an intent whose extras hold the request (BaseReq.toBundle), the
 * client key and where to answer: the caller's entry activity <package>.douyinapi.DouYinEntryActivity.
 */
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

class DouYinOpenApiImpl implements DouYinOpenApi {
    private static final String TAG = "DouYinOpenApi";
    /** The DouYin apps, in the order they are asked. */
    private static final String[] APPS = {"com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite", "com.ss.android.ugc.live"};
    static final String ACTION_SHARE = "com.bytedance.sdk.open.action.SHARE";
    static final String ACTION_AUTHORIZE = "com.bytedance.sdk.open.action.AUTHORIZE";
    static final String KEY_CLIENT_KEY = "_douyin_params_client_key";
    static final String KEY_CALLER_PACKAGE = "_douyin_params_caller_package";
    static final String KEY_CALLER_ENTRY = "_douyin_params_caller_entry";

    private final Activity activity;
    private final String clientKey;

    DouYinOpenApiImpl(Activity activity, String clientKey) {
        this.activity = activity;
        this.clientKey = clientKey;
    }

    @Override
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        if (handler == null) {
            return false;
        }
        Bundle extras = intent == null ? null : intent.getExtras();
        BaseResp resp = extras == null ? null : toResp(extras.getInt(BaseResp.KEY_TYPE, 0));
        if (resp == null) {
            handler.onErrorIntent(intent);
            return false;
        }
        resp.fromBundle(extras);
        handler.onResp(resp);
        return true;
    }

    @Override
    public boolean isAppSupportShare() {
        return findApp(ACTION_SHARE) != null;
    }

    @Override
    public boolean share(Share.Request request) {
        return send(ACTION_SHARE, request);
    }

    @Override
    public boolean authorize(Authorization.Request request) {
        return send(ACTION_AUTHORIZE, request);
    }

    private boolean send(String action, BaseReq request) {
        String app = findApp(action);
        if (app == null || request == null) {
            Log.w(TAG, action + ": no installed DouYin app takes it");
            return false;
        }
        Bundle extras = new Bundle();
        request.toBundle(extras);
        extras.putString(KEY_CLIENT_KEY, clientKey);
        extras.putString(KEY_CALLER_PACKAGE, activity.getPackageName());
        extras.putString(KEY_CALLER_ENTRY, activity.getPackageName() + ".douyinapi.DouYinEntryActivity");
        Intent intent = new Intent(action).setPackage(app).putExtras(extras);
        Log.i(TAG, action + " to " + app + ": " + extras);
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, action + ": " + e);
            return false;
        }
    }

    /** The first installed DouYin app with an activity for the action, or null. */
    private String findApp(String action) {
        PackageManager pm = activity.getPackageManager();
        for (String app : APPS) {
            if (pm.resolveActivity(new Intent(action).setPackage(app), 0) != null) {
                return app;
            }
        }
        return null;
    }

    /** The response of a type, empty; null for a type this SDK does not answer. */
    private static BaseResp toResp(int type) {
        switch (type) {
            case Authorization.TYPE:
                return new Authorization.Response();
            case Share.TYPE:
                return new Share.Response();
            default:
                return null;
        }
    }
}
