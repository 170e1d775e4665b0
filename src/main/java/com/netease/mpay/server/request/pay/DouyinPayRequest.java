/*
 * Requests Douyin Pay parameters for an existing order. The game and order ids form the path, and
 * the user id and token are sent with pay_method douyinpay. parseResponse goes from the reply into
 * order and then into douyinpay_params, copying seven string fields into a DouyinPayResponse.
 */
package com.netease.mpay.server.request.pay;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.request.tag.RequestTag;
import com.netease.mpay.server.response.DouyinPayResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DouyinPayRequest extends ApiRequest2 implements RequestTag {
    String userId;
    String token;

    public DouyinPayRequest(String gameId, String userId, String token, String orderId) {
        // orderId is not stored; it only shapes the payments path, which is the same path the
        // Alipay request builds.
        super(0, "/games/" + gameId + "/orders/" + orderId + "/payments");
        this.userId = userId;
        this.token = token;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("pay_method", "douyinpay"));
        params.add(new NameValuePair("id", this.userId));
        params.add(new NameValuePair("token", this.token));
        return params;
    }

    @Override
    protected DouyinPayResponse parseResponse(Context context, JSONObject resp) throws JSONException {
        JSONObject order = getJSONObject(resp, "order");
        JSONObject douyinpayParams = getJSONObject(order, "douyinpay_params");
        DouyinPayResponse response = new DouyinPayResponse();
        // The reply's keys have no separators (partnerid, prepayid, noncestr) and map one to one
        // onto the response fields, with the package value going into packageName.
        response.appId = optString(douyinpayParams, "appid");
        response.partnerId = optString(douyinpayParams, "partnerid");
        response.prepayId = optString(douyinpayParams, "prepayid");
        response.packageName = optString(douyinpayParams, "package");
        response.nonceStr = optString(douyinpayParams, "noncestr");
        response.timestamp = optString(douyinpayParams, "timestamp");
        response.sign = optString(douyinpayParams, "sign");
        return response;
    }
}
