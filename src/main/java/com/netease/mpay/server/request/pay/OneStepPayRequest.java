/*
 * Asks the server to pay an order in one step with a caller-chosen pay method, then reads the
 * resulting order status. The constructor places the game and order ids in the path and keeps the
 * device id, token and method for getParams. parseResponse fills an OrderStatusResponse from the
 * reply's order object.
 */
package com.netease.mpay.server.request.pay;

import android.content.Context;

import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.OrderStatusResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OneStepPayRequest extends ApiRequest2 {

    String deviceId;
    String token;
    String payMethod;

    public OneStepPayRequest(String gameId, String deviceId, String token, String orderId, String payMethod) {
        super(0, "/api/payments/one_step_payment/games/" + gameId + "/orders/" + orderId + "/pay");
        this.deviceId = deviceId;
        this.token = token;
        this.payMethod = payMethod;
    }

    @Override
    protected OrderStatusResponse parseResponse(Context context, JSONObject json) throws JSONException {
        // Uses the null-returning lookup and then throws, so a reply without an order object fails
        // as a JSON error instead of producing an empty status.
        JSONObject order = getJSONObjectOrNull(json, "order");
        if (order == null) {
            throw new JSONException("");
        }
        OrderStatusResponse status = new OrderStatusResponse();
        status.status = getInt(order, "status");
        status.reason = getString(order, "reason");
        // Only a need_repay value of exactly 1 sets the flag; 0 or 2 both leave it false.
        status.needRepay = (getInt(order, "need_repay") == 1);
        return status;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList<com.netease.mpay.net.util.NameValuePair> params = new ArrayList();
        params.add(new com.netease.mpay.net.util.NameValuePair("device_id", deviceId));
        params.add(new com.netease.mpay.net.util.NameValuePair("token", token));
        // payMethod is sent exactly as given, with no check for null or empty.
        params.add(new com.netease.mpay.net.util.NameValuePair("pay_method", payMethod));
        return params;
    }
}
