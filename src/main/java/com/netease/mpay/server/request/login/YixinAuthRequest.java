/*
 * Builds the Yixin login request, sending the device id and authorization code; the code also
 * fills the parent's second constructor argument.
 */
package com.netease.mpay.server.request.login;

import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class YixinAuthRequest extends ExtLoginRequest {
    String deviceId;
    String code;

    public YixinAuthRequest(String deviceId,
                            String code) {
        super("/api/users/login/yixin/auth",code);
        this.deviceId = deviceId;
        this.code = code;
    }

    @Override
    void addParams(ArrayList params) {
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("code",code));
    }
}
