/*
 * Builds a login request to the Apple auth endpoint whose form carries the device id, opt_fields
 * and, when given, the bind pair.
 */
package com.netease.mpay.server.request.web;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.login.LoginUtils;

import java.util.ArrayList;

public class AppleLoginRequest extends WebRequest {

    String deviceId;
    LoginUtils.LoginBindInfo bindInfo;
    byte[] payload;

    /**
     * Shorthand for a request with no bind info, so getParams sends only the common fields.
     */
    public AppleLoginRequest(String gameId, String deviceId, byte[] payload) {
        this(gameId, deviceId, payload, null);
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList params = commonParams(deviceId);
        // The bind pair goes in only when bindInfo is set, after device_id and opt_fields.
        if (bindInfo != null) {
            params.add(new NameValuePair("bind_user_id", bindInfo.bindUserId));
            params.add(new NameValuePair("bind_token", bindInfo.bindToken));
        }
        return params;
    }

    public AppleLoginRequest(String gameId, String deviceId, byte[] payload, LoginUtils.LoginBindInfo bindInfo) {
        super("/api/users/login/apple/auth");
        this.deviceId = deviceId;
        this.payload = payload;
        this.bindInfo = bindInfo;
    }
}
