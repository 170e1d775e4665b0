/*
 * Asks the update_rl_status endpoint to set a user's risk-control state on or off for a given
 * scene, and returns the status the server reports back. The constructor stores the device, user,
 * token, the wanted boolean state and the scene. getParams turns these into name-value pairs, and
 * parseResponse reads rl_status into an RlStatusResponse.
 */
package com.netease.mpay.server.request.mobilelink;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.RlStatusResponse;

import java.util.ArrayList;

import org.json.JSONObject;

/***
 * 更新用户风控的生效状态
 */
public class UpdateRlStatusRequest extends ApiRequest2 {

    String deviceId;
    String userId;
    String token;
    boolean rlStatus;
    String scene;

    public UpdateRlStatusRequest(String deviceId, String userId, String token, boolean rlStatus, String scene) {
        super(1, "/api/users/login/mobile/update_rl_status");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.rlStatus = rlStatus;
        this.scene = scene;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new NameValuePair("device_id", deviceId));
        arrayList.add(new NameValuePair("user_id", userId));
        arrayList.add(new NameValuePair("token", token));
        // The boolean is sent as "1" for true and "0" for false, not as the text "true" or
        // "false".
        arrayList.add(new NameValuePair("rl_status", rlStatus?"1":"0"));
        arrayList.add(new NameValuePair("scene", scene));
        return arrayList;
    }

    @Override
    protected RlStatusResponse parseResponse(Context context, JSONObject resp) {
        int rlStatus = optInt(resp, "rl_status");
        return new RlStatusResponse(rlStatus);
    }
}
