/*
 * Starts a payment of an order with pay_method huabei and returns the alipay_params string from
 * the reply, wrapped in a SimpleResponse. The game and order identifiers sit in the URL path, and
 * the user id and token go as parameters.
 */
package com.netease.mpay.server.request.pay;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.request.tag.RequestTag;
import com.netease.mpay.server.response.SimpleResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HuabeiPaymentRequest extends ApiRequest2 implements RequestTag {

    String userId;
    String token;

    public HuabeiPaymentRequest(String gameId, String userId, String token, String orderId) {
        super(0, "/games/" + gameId + "/orders/" + orderId + "/payments");
        this.userId = userId;
        this.token = token;
    }

    @Override
    protected SimpleResponse parseResponse(Context context, JSONObject json) throws JSONException {
        JSONObject order = getJSONObject(json, "order");
        // The value is passed on as one raw string, without further parsing here.
        String params = getString(order, "alipay_params");
        return new SimpleResponse(params);
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList<NameValuePair> params = new ArrayList();
        // The pay method is fixed, so callers cannot choose another one through this class.
        params.add(new NameValuePair("pay_method", "huabei"));
        params.add(new NameValuePair("id", userId));
        params.add(new NameValuePair("token", token));
        return params;
    }

}
