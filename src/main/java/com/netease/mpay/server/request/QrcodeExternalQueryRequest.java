/*
 * Polls the state of an external QR code order. getParams sends the game, user and order ids, and
 * adds curr_status only when it is non-empty. parseResponse reads the qrcode and order sub-objects
 * into a QrcodeStatusResponse.
 */
package com.netease.mpay.server.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.response.QrcodeStatusResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public class QrcodeExternalQueryRequest extends ApiRequest2 {

    String gameId;
    String uid;
    String orderId;
    String currStatus;

    public QrcodeExternalQueryRequest(String gameId, String uid, String orderId, String currStatus) {
        super(0, "/api/qrcode/query_external");
        this.gameId = gameId;
        this.uid = uid;
        this.orderId = orderId;
        this.currStatus = currStatus;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList ret = new ArrayList();
        ret.add(new NameValuePair("game_id", gameId));
        ret.add(new NameValuePair("uid", uid));
        ret.add(new NameValuePair("order_id", orderId));
        if (!TextUtils.isEmpty(currStatus)) {
            ret.add(new NameValuePair("curr_status", currStatus));
        }
        return ret;
    }

    @Override
    protected QrcodeStatusResponse parseResponse(Context context, JSONObject response) {
        QrcodeStatusResponse ret = new QrcodeStatusResponse();
        JSONObject oQrcodeStatus = optJsonObject(response, "qrcode");
        // A missing qrcode object yields status 0 and a missing order object yields order status
        // 1, so an empty reply reads as 0 and 1.
        ret.qrcodeStatus = oQrcodeStatus != null ? optInt(oQrcodeStatus, "status", 0) : 0;
        JSONObject oOrderStatus = optJsonObject(response, "order");
        ret.orderStatus = oOrderStatus != null ? optInt(oOrderStatus, "status", 1) : 1;
        // sn falls back to the empty string when the order object lacks it.
        ret.sn = optString(oOrderStatus, "sn", "");
        return ret;
    }

}
