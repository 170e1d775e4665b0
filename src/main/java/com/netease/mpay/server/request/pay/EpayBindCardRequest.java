/*
 * Asks the server for card-binding parameters and turns its reply into an EpayBindCardResponse.
 * The constructor fixes the endpoint path and stores the credentials. getParams sends those
 * credentials as name-value pairs, and parseResponse reads each result field from the nested
 * bind_card_params object of the reply.
 */
package com.netease.mpay.server.request.pay;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.EpayBindCardResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EpayBindCardRequest extends ApiRequest2 {

    String deviceId;
    String token;
    String couponId;

    /**
     * Stores the values that getParams sends later; the endpoint path passed to the superclass is
     * the same for every instance.
     */
    public EpayBindCardRequest(String gameId, String deviceId, String token, String couponId) {
        super(1, "/api/users/epay_bind_card");
        this.deviceId = deviceId;
        this.token = token;
        this.couponId = couponId;
    }

    @Override
    protected EpayBindCardResponse parseResponse(Context context, JSONObject json) throws JSONException {
        EpayBindCardResponse response = new EpayBindCardResponse();
        // Every field below is read from this nested object rather than from the top level of the
        // reply, and the two time values are read as longs.
        JSONObject params = getJSONObject(json, "bind_card_params");
        response.accountType = getString(params, "accountType");
        response.clientLoginId = getString(params, "clientLoginId");
        response.clientLoginToken = getString(params, "clientLoginToken");
        response.accountId = getString(params, "accountId");
        response.platformSign = getString(params, "platformSign");
        response.appPlatformId = getString(params, "appPlatformId");
        response.orderPlatformId = getString(params, "orderPlatformId");
        response.platformSignExpireTime = getLong(params, "platformSignExpireTime");
        response.clientTimeStamp = getLong(params, "clientTimeStamp");
        response.bizParamInfo = getString(params, "bizParamInfo");
        return response;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList<com.netease.mpay.net.util.NameValuePair> params = new ArrayList();
        params.add(new com.netease.mpay.net.util.NameValuePair("device_id", deviceId));
        params.add(new com.netease.mpay.net.util.NameValuePair("token", token));
        // The coupon pair is added only when couponId is neither null nor empty, so a call without
        // a coupon sends just device_id and token.
        if (!TextUtils.isEmpty(couponId)) {
            params.add(new com.netease.mpay.net.util.NameValuePair("coupon_id", couponId));
        }
        return params;
    }
}
