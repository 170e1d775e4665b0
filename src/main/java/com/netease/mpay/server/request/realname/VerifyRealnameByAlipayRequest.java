/*
 * Exchanges an app id and an authorization code, together with device, user and token, for the
 * user's verified identity details: the realname type, the need_aas flag, the masked name and ID
 * number, the ID region and a verify ticket.
 */
package com.netease.mpay.server.request.realname;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.RealnameAlipayResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyRealnameByAlipayRequest extends ApiRequest2 {

    String deviceId;
    String userId;
    String token;
    String appId;
    String authCode;

    public VerifyRealnameByAlipayRequest(String deviceId, String userId, String token,
                                         String appId, String authCode) {
        super(1, "/api/users/realname/verify_by_alipay");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.appId = appId;
        this.authCode = authCode;
    }

    @Override
    public ArrayList getParams(Context c) {
        // All five pairs are always sent in this order, with no filtering of empty or null values.
        ArrayList arrayList = new ArrayList();
        arrayList.add(new NameValuePair("device_id", deviceId));
        arrayList.add(new NameValuePair("user_id", userId));
        arrayList.add(new NameValuePair("token", token));
        arrayList.add(new NameValuePair("app_id", appId));
        arrayList.add(new NameValuePair("auth_code", authCode));
        return arrayList;
    }

    @Override
    protected RealnameAlipayResponse parseResponse(Context c, JSONObject jsonObject) throws JSONException {
        RealnameAlipayResponse result = new RealnameAlipayResponse();
        // Every field here except need_aas is read with getString, so a reply missing any of the
        // five strings throws JSONException and no partial result is returned; need_aas defaults
        // to false when absent.
        result.realnameType = jsonObject.getString("realname_type");
        result.needAas = jsonObject.optBoolean("need_aas");

        result.maskRealname = jsonObject.getString("mask_realname");
        result.idRegion = jsonObject.getString("id_region");
        result.maskIdNum = jsonObject.getString("mask_id_num");
        result.verifyTicket = jsonObject.getString("verify_ticket");

        return result;
    }

}
