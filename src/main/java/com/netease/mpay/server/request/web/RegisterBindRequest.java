/*
 * A registration that also binds. It takes the parent's device_id and opt_fields list and appends
 * bind_user_id and bind_token.
 */
package com.netease.mpay.server.request.web;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class RegisterBindRequest extends RegisterRequest {

    String bindUserId;
    String bindToken;

    public RegisterBindRequest(String deviceId, String bindUserId, String bindToken) {
        super(deviceId);
        this.bindUserId = bindUserId;
        this.bindToken = bindToken;
    }

    @Override
    public ArrayList getParams(Context context) {
        // commonParams builds a new list on every call, so appending here changes no shared list.
        ArrayList params = super.getParams(context);
        params.add(new NameValuePair("bind_user_id", bindUserId));
        params.add(new NameValuePair("bind_token", bindToken));
        return params;
    }

}
