/*
 * Requests a QR code image for a game and uuid. The two values are sent as plain form fields,
 * without device_id or opt_fields.
 */
package com.netease.mpay.server.request.web;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class QrImageRequest extends WebRequest {

    private String gameId;
    private String uuid;

    public QrImageRequest(String gameId, String uuid) {
        super("/api/qrcode/image");
        this.gameId = gameId;
        this.uuid = uuid;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("game_id", gameId));
        params.add(new NameValuePair("uuid", uuid));
        return params;
    }
}
