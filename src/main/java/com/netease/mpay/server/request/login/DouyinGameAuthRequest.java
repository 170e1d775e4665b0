/*
 * Sends the user's choice to agree or decline Douyin game authorization, together with a token and
 * caller-supplied extra JSON. Success is judged from the reply's code field.
 */
package com.netease.mpay.server.request.login;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.SuccessResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public class DouyinGameAuthRequest extends ApiRequest2 {
    String deviceId;
    String token;
    boolean isAgree;
    String extraJson;

    public DouyinGameAuthRequest(String deviceId,
                                 String token,
                                 boolean isAgree,
                                 String extraJson) {
        super(1,"/api/users/login/douyin/game_auth");
        this.deviceId = deviceId;
        this.token = token;
        this.isAgree = isAgree;
        this.extraJson = extraJson;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("token", token));
        // The boolean is sent as "1" or "0".
        params.add(new NameValuePair("is_agree", isAgree ? "1" : "0"));
        // extraJson is sent exactly as given; this class neither builds nor checks it.
        params.add(new NameValuePair("extra_json", extraJson));
        return params;
    }

    @Override
    protected SuccessResponse parseResponse(Context context, JSONObject root) {
        // A missing code counts as 0 and so as success; any other value, for example 1, gives a
        // failed SuccessResponse rather than an exception.
        SuccessResponse resp = new SuccessResponse(0 == root.optInt("code",0));
        return resp;
    }
}
