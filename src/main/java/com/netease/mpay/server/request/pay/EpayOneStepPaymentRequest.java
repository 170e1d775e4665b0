/*
 * Requests the parameters for a one-step epay payment of a given order and maps the reply into an
 * EpayPaymentResponse. The game and order identifiers go into the URL path at construction.
 * getParams sends the user id, the token, an orientation code and the current cashier type.
 * parseResponse copies the fields out of the nested epay_params object.
 */
package com.netease.mpay.server.request.pay;

import android.content.Context;

import com.netease.mpay.pay.PayCashierManager;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.request.tag.RequestTag;
import com.netease.mpay.server.response.EpayPaymentResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EpayOneStepPaymentRequest extends ApiRequest2 implements RequestTag {

    String userId;
    String token;
    /**
     * Boxed so it can be null; getParams maps null, true and false to three distinct codes.
     */
    Boolean screenOrientation;

    public EpayOneStepPaymentRequest(String gameId, String userId, String token, String orderId, Boolean screenOrientation) {
        // The order is fixed per instance by the path; for example, gameId g1 and orderId o9 give
        // /games/g1/orders/o9/payments/epay/one_step_payment.
        super(0, "/games/" + gameId + "/orders/" + orderId + "/payments/epay/one_step_payment");
        this.userId = userId;
        this.token = token;
        this.screenOrientation = screenOrientation;
    }

    @Override
    protected EpayPaymentResponse parseResponse(Context context, JSONObject json) throws JSONException {
        EpayPaymentResponse response = new EpayPaymentResponse();
        // Compared with the bind-card reply, this object also carries epayClientId and
        // clientOrderId.
        JSONObject params = getJSONObject(json, "epay_params");
        response.accountType = getString(params, "accountType");
        response.clientLoginId = getString(params, "clientLoginId");
        response.clientLoginToken = getString(params, "clientLoginToken");
        response.epayClientId = getString(params, "epayClientId");
        response.accountId = getString(params,"accountId");
        response.platformSign = getString(params,"platformSign");
        response.appPlatformId = getString(params, "appPlatformId");
        response.orderPlatformId = getString(params, "orderPlatformId");
        response.platformSignExpireTime = getLong(params, "platformSignExpireTime");
        response.clientTimeStamp = getLong(params, "clientTimeStamp");
        response.clientOrderId = getString(params,"clientOrderId");
        response.bizParamInfo = getString(params,"bizParamInfo");
        return response;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList<com.netease.mpay.net.util.NameValuePair> params = new ArrayList();
        params.add(new com.netease.mpay.net.util.NameValuePair("id", userId));
        params.add(new com.netease.mpay.net.util.NameValuePair("token", token));
        // null sends "0", true sends "1" and false sends "2", so an unset value stays
        // distinguishable from false.
        params.add(new com.netease.mpay.net.util.NameValuePair("screen_orientation", screenOrientation == null ? "0" : (screenOrientation ? "1" : "2")));
        // The cashier type is read from the shared PayCashierManager instance each time getParams
        // runs rather than being captured in the constructor, so a change made before sending is
        // reflected.
        params.add(new com.netease.mpay.net.util.NameValuePair("pay_cashier_type", String.valueOf(PayCashierManager.getInstance().getCashierType())));
        return params;
    }
}
