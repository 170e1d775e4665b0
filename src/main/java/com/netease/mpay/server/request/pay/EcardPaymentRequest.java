/*
 * Pays an order from the e-card balance by calling the order's payments/ecard path with the user
 * id and token. The order's status and reason are then read into an EcardPaymentResponse.
 */
package com.netease.mpay.server.request.pay;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.request.tag.RequestTag;
import com.netease.mpay.server.response.EcardPaymentResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EcardPaymentRequest extends ApiRequest2 implements RequestTag {
    String userId;
    String token;

    public EcardPaymentRequest(String gameId, String userId, String token, String orderId) {
        super(0, "/games/" + gameId + "/orders/" + orderId + "/payments/ecard");
        this.userId = userId;
        this.token = token;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList ans = new ArrayList();
        ans.add(new NameValuePair("id", this.userId));
        ans.add(new NameValuePair("token", this.token));
        return ans;
    }

    @Override
    protected EcardPaymentResponse parseResponse(Context context, JSONObject resp) throws JSONException {
        JSONObject order = optJsonObject(resp, "order");
        // A reply without an order object is turned into a JSONException with an empty message, so
        // the caller sees a parse failure instead of a response whose status was never set.
        if (null == order) {
            throw new JSONException("");
        }

        EcardPaymentResponse ans = new EcardPaymentResponse();
        ans.status = optInt(order, "status");
        ans.reason = optString(order, "reason");

        return ans;
    }

}
