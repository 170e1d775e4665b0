/*
 * Starts an Alipay payment for an existing order. The game and order ids go into the request path,
 * while the user id and token travel as parameters next to pay_method set to alipay. From the
 * reply's order object, the alipay_params string is passed back unchanged inside a SimpleResponse.
 */
package com.netease.mpay.server.request.pay;

import android.content.Context;

import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.request.tag.RequestTag;
import com.netease.mpay.server.response.SimpleResponse;
import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayPaymentRequest extends ApiRequest2 implements RequestTag {
    String userId;
    String token;

    public AlipayPaymentRequest(String gameId, String userId, String token, String orderId) {
        // gameId and orderId are used only to build the path and are not kept as fields.
        super(0, "/games/" + gameId + "/orders/" + orderId + "/payments");
        this.userId = userId;
        this.token = token;
    }

    @Override
    public ArrayList getParams(Context context) {

        ArrayList params = new ArrayList();
        params.add(new NameValuePair("pay_method", "alipay"));
        params.add(new NameValuePair("id", this.userId));
        params.add(new NameValuePair("token", this.token));
        return params;
    }

    @Override
    protected SimpleResponse parseResponse(Context context, JSONObject resp) throws JSONException {
        JSONObject order = getJSONObject(resp, "order");
        return new SimpleResponse(ApiRequest2.optString(order, "alipay_params"));
    }
}
