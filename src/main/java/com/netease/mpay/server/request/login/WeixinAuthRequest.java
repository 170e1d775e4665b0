/*
 * Builds the Weixin login request from an authorization code and the login app id, sent together
 * with the device id.
 */
package com.netease.mpay.server.request.login;

import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class WeixinAuthRequest extends ExtLoginRequest {
    String deviceId;
    String code;
    String loginAppId;

    public WeixinAuthRequest(String deviceId,
                             String code,
                             String loginAppId) {
        // The code also fills the parent's second constructor argument.
        super("/api/users/login/weixin/auth", code);
        this.deviceId = deviceId;
        this.code = code;
        this.loginAppId = loginAppId;
    }

    @Override
    void addParams(ArrayList params) {
        params.add(new NameValuePair("device_id", deviceId));
        // Unlike DouyinAuthRequest, code is sent even when empty.
        params.add(new NameValuePair("code", code));
        params.add(new NameValuePair("login_appid", loginAppId));
    }
}
