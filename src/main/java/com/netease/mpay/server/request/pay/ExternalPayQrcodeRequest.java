/*
 * Requests an external-pay QR code for an order. The request sends the game, user and order ids,
 * the source client type, and the QR channel type taken from ServerParams. The reply supplies the
 * QR icon URL, the scanner name and a query interval.
 */
package com.netease.mpay.server.request.pay;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.ServerParams;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.QrcodeResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public class ExternalPayQrcodeRequest extends ApiRequest2 {
    String gameId;
    String userId;
    String orderId;
    int srcClientType;

    public ExternalPayQrcodeRequest(String gameId, String userId, String orderId, int clientType) {
        super(0, "/api/qrcode/create_external_pay");
        this.gameId = gameId;
        this.userId = userId;
        this.orderId = orderId;
        this.srcClientType = clientType;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new NameValuePair("game_id", this.gameId));
        arrayList.add(new NameValuePair("user_id", this.userId));
        arrayList.add(new NameValuePair("order_id", this.orderId));
        arrayList.add(new NameValuePair("src_client_type", String.valueOf(this.srcClientType)));
        // The channel type is read from ServerParams.QrCodeChannel each time the parameters are
        // built, not captured in the constructor.
        arrayList.add(new NameValuePair("qrcode_channel_type", String.valueOf(ServerParams.QrCodeChannel.getType())));
        return arrayList;
    }

    @Override
    protected QrcodeResponse parseResponse(Context context, JSONObject resp) {
        QrcodeResponse output = new QrcodeResponse();
        output.iconUrl = optString(resp, "qrcode_icon_url");
        // The server value is multiplied by 1000, so 3 becomes 3000; this treats it as seconds and
        // stores milliseconds.
        output.queryInterval = optInt(resp, "query_interval") * 1000;
        output.scannerName = optString(resp, "scanner_name");
        return output;
    }

}
