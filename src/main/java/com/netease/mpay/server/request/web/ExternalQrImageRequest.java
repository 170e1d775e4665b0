/*
 * Asks the external QR image endpoint for one image. It sends the game id, uid and data id as
 * plain form fields, with no device or opt_fields data.
 */
package com.netease.mpay.server.request.web;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class ExternalQrImageRequest extends WebRequest {

    private String gameId;
    private String uid;
    private String dataId;

    public ExternalQrImageRequest(String gameId, String uid, String dataId) {
        super("/api/qrcode/external_image");
        this.gameId = gameId;
        this.uid = uid;
        this.dataId = dataId;
    }

    @Override
    public ArrayList getParams(Context context) {
        // Fields go out in insertion order: game_id, uid, data_id.
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("game_id", gameId));
        params.add(new NameValuePair("uid", uid));
        params.add(new NameValuePair("data_id", dataId));
        return params;
    }
}
