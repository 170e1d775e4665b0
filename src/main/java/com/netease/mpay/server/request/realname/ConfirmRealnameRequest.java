/*
 * Sends the device, user and token identifiers to the confirm endpoint and turns the reply into a
 * SimpleResponse that holds only its alert message.
 */
package com.netease.mpay.server.request.realname;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.SimpleResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConfirmRealnameRequest extends ApiRequest2 {
    String deviceId;
    String userId;
    String token;

    public ConfirmRealnameRequest(String deviceId, String userId, String token) {
        super(1, "/api/users/realname/confirm_realname");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
    }

    @Override
    public ArrayList getParams(Context c) {
        // Always three pairs in a fixed order; null fields go into NameValuePair as they are, with
        // no empty-value filtering.
        ArrayList arrayList = new ArrayList();
        arrayList.add(new NameValuePair("device_id", deviceId));
        arrayList.add(new NameValuePair("user_id", userId));
        arrayList.add(new NameValuePair("token", token));
        return arrayList;
    }

    @Override
    protected SimpleResponse parseResponse(Context c, JSONObject jsonObject) {
        // Every other field in the reply is ignored; how a missing alert_message is handled
        // depends on the inherited optString.
        String alertMessage = optString(jsonObject, "alert_message");

        SimpleResponse resp = new SimpleResponse(alertMessage);
        return resp;
    }
}
