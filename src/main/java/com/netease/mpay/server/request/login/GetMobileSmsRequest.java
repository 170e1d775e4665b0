/*
 * Requests an SMS for mobile login. It identifies the device, the user id and the token, and adds
 * the URS device id only when one is present.
 */
package com.netease.mpay.server.request.login;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;

import java.util.ArrayList;

public class GetMobileSmsRequest extends ApiRequest2 {
    String deviceId;
    String userId;
    String token;
    String ursUdid;

    public GetMobileSmsRequest(String deviceId, String userId, String token, String ursUdid) {
        super(1, "/api/users/login/mobile/get_sms2");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.ursUdid = ursUdid;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("user_id", userId));
        params.add(new NameValuePair("token", token));
        // A null or empty ursUdid is left out, the same rule addCommonParams in BaseLoginRequest
        // applies.
        if (!TextUtils.isEmpty(ursUdid)) {
            params.add(new NameValuePair("urs_udid", ursUdid));
        }
        return params;
    }
}
