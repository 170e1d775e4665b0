/*
 * Posts a device id and token to the mobile-binding path. It builds its own list instead of using
 * commonParams, so no opt_fields field is sent.
 */
package com.netease.mpay.server.request.web;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class BindMobileRequest extends WebRequest {

    String deviceId;
    String token;

    public BindMobileRequest(String deviceId, String token) {
        super("/api/users/binding/bind_mobile");

        this.deviceId = deviceId;
        this.token = token;
    }

    @Override
    public ArrayList getParams(Context context) {
        // A new list per call, with device_id then token.
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("token", token));
        return params;
    }

}
