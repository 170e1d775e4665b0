/*
 * Stand-in for the DouYin open SDK (no registry serves it): the API object that
 * DouYinOpenApiFactory makes.
 */
package com.bytedance.sdk.open.douyin;

import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

class DouYinOpenApiImpl implements DouYinOpenApi {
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

    /** The response of a type, empty; null for a type this SDK does not answer. */
    private static BaseResp toResp(int type) {
        switch (type) {
            case Authorization.TYPE:
                return new Authorization.Response();
            default:
                return null;
        }
    }
}
