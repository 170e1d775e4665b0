/*
 * Requests a realname ticket for the given device, user and token, tags the call with an integer
 * purpose, and returns the ticket string inside a SimpleResponse.
 */
package com.netease.mpay.server.request.realname;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.SimpleResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public class RealnameTicketRequest extends ApiRequest2 {
    String deviceId;
    String userId;
    String token;
    int purpose;

    public RealnameTicketRequest(String deviceId, String userId, String token, int purpose) {
        super(1, "/api/user/realname/ticket");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.purpose=purpose;
    }

    @Override
    public ArrayList getParams(Context c) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new NameValuePair("device_id", deviceId));
        arrayList.add(new NameValuePair("user_id", userId));
        arrayList.add(new NameValuePair("token", token));
        // purpose is sent as its decimal text, so 2 becomes "2"; unlike the string fields it can
        // never be null.
        arrayList.add(new NameValuePair("purpose", String.valueOf(purpose)));
        return arrayList;
    }

    @Override
    protected SimpleResponse parseResponse(Context c, JSONObject jsonObject) {
        // Only the ticket field is read from the reply and the rest is dropped.
        String ticket = optString(jsonObject, "ticket");
        SimpleResponse resp = new SimpleResponse(ticket);
        return resp;
    }
}
