/*
 * Fetches the current state of one order and maps it to an OrderStatusResponse. The game and order
 * ids form a path ending in .json, and the user id and token are sent as parameters.
 */
package com.netease.mpay.server.request.pay;

import android.content.Context;

import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.OrderStatusResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderStatusRequest extends ApiRequest2 {

    String userId;
    String token;

    public OrderStatusRequest(String gameId, String userId, String token, String orderId) {
        // For gameId g1 and orderId o9, the path is /games/g1/orders/o9.json.
        super(0, "/games/" + gameId + "/orders/" + orderId+ ".json");
        this.userId = userId;
        this.token = token;
    }

    @Override
    protected OrderStatusResponse parseResponse(Context context, JSONObject json) throws JSONException {
        OrderStatusResponse status = new OrderStatusResponse();
        // Unlike the one-step pay request, this reply also yields pay_amount, which is kept as a
        // string.
        JSONObject order = getJSONObject(json, "order");
        status.status = getInt(order, "status");
        status.reason = getString(order, "reason");
        status.payAmount = getString(order, "pay_amount");
        // The flag is true only when need_repay equals 1.
        status.needRepay = (getInt(order, "need_repay") == 1);
        return status;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList<com.netease.mpay.net.util.NameValuePair> params = new ArrayList();
        params.add(new com.netease.mpay.net.util.NameValuePair("id", userId));
        // The user is identified under the id key, not device_id as in the one-step pay request.
        params.add(new com.netease.mpay.net.util.NameValuePair("token", token));
        return params;
    }
}
