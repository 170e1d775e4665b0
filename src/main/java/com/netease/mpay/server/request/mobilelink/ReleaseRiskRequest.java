/*
 * Sends the device, user, token and an rl_verify_ticket to the release_risk endpoint and reduces
 * the server's reply to a single success flag. The four values are fixed at construction and
 * emitted in a fixed order by getParams, and parseResponse wraps the flag in a SuccessResponse.
 */
package com.netease.mpay.server.request.mobilelink;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.SuccessResponse;

import java.util.ArrayList;

import org.json.JSONObject;

/***
 * 风控接口, 发送rl_verify_ticket尝试解除风险
 */
public class ReleaseRiskRequest extends ApiRequest2 {

    String deviceId;
    String userId;
    String token;
    String rlVerifyTicket;

    public ReleaseRiskRequest(String deviceId, String userId, String token, String rlVerifyTicket) {
        super(1, "/api/users/login/mobile/release_risk");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.rlVerifyTicket = rlVerifyTicket;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new NameValuePair("device_id", deviceId));
        arrayList.add(new NameValuePair("user_id", userId));
        arrayList.add(new NameValuePair("token", token));
        arrayList.add(new NameValuePair("rl_verify_ticket", rlVerifyTicket));
        return arrayList;
    }

    @Override
    protected SuccessResponse parseResponse(Context context, JSONObject resp) {
        // The reply is judged only by its success field; any other content in it is dropped.
        boolean success = optBoolean(resp, "success");
        return new SuccessResponse(success);
    }
}
