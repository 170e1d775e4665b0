/*
 * Asks the server to create a login QR code for this game and device, then maps the reply into a
 * QrCodeCreateResponse. That includes the icon, polling interval, scanner guide text and an
 * optional nested URS QR block.
 */
package com.netease.mpay.server.request.login;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.ServerParams;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.QrCodeCreateResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public class QrCodeCreateRequest extends ApiRequest2 {
    String deviceId;
    String gameId;

    public QrCodeCreateRequest(String gameId, String deviceId) {
        super(0, "/api/qrcode/create_login");
        this.gameId = gameId;
        this.deviceId = deviceId;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("game_id", gameId));
        params.add(new NameValuePair("device_id", deviceId));
        // The channel type is read from ServerParams each time the parameters are built, not fixed
        // in the constructor, and is sent as a decimal string.
        params.add(new NameValuePair("qrcode_channel_type",String.valueOf(ServerParams.QrCodeChannel.getType())));
        return params;
    }

    @Override
    protected QrCodeCreateResponse parseResponse(Context context, JSONObject root) {
        QrCodeCreateResponse resp = new QrCodeCreateResponse();
        resp.uuid = optString(root, "uuid");
        resp.iconUrl = optString(root, "qrcode_icon_url");
        // The server sends the interval in seconds
        resp.queryInterval = optInt(root, "query_interval") * 1000;
        resp.scannerGuideText = optString(root, "scanner_guide_text");
        resp.embeddedIcon = optBoolean(root, "qrcode_embedded_icon");
        JSONObject urs_qrinfo = optJsonObject(root, "urs_qrinfo");
        // parse is called even when urs_qrinfo is absent, in which case it receives null;
        // resp.ursQrInfo must already exist on a new response or this line fails.
        resp.ursQrInfo.parse(urs_qrinfo);
        return resp;
    }

}
