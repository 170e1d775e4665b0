/*
 * Polls a QR code login by uuid. getParams sends the game id and uuid, and adds curr_status only
 * when it is non-empty. parseResponse maps the reply into a QrcodeLoginResponse, which carries
 * login details only for one status.
 */
package com.netease.mpay.server.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.response.QrcodeLoginResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QrcodeQueryRequest extends ApiRequest2 {

    String gameId;
    String uuid;
    String currStatus;

    public QrcodeQueryRequest(String gameId, String uuid, String currStatus) {
        super(0, "/api/qrcode/query");
        this.gameId = gameId;
        this.uuid = uuid;
        this.currStatus = currStatus;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList ret = new ArrayList();
        ret.add(new NameValuePair("game_id", gameId));
        ret.add(new NameValuePair("uuid", uuid));
        if (!TextUtils.isEmpty(currStatus)) {
            ret.add(new NameValuePair("curr_status", currStatus));
        }
        return ret;
    }

    @Override
    protected QrcodeLoginResponse parseResponse(Context context, JSONObject response) throws JSONException {
        QrcodeLoginResponse ret = new QrcodeLoginResponse();
        // The qrcode object and its status are read with get helpers in a method declared to throw
        // JSONException, unlike the optional login_info below.
        JSONObject oQrcodeInfo = getJSONObject(response, "qrcode");
        ret.status = getInt(oQrcodeInfo, "status");
        // login info is only read for status 2
        if (2 == ret.status) {
            JSONObject oLoginInfo = optJsonObject(response, "login_info");
            // With status 2 but no login_info, loginInfo stays unset; inside login_info,
            // src_client_type is also read with getInt.
            if (oLoginInfo != null) {
                ret.loginInfo = new QrcodeLoginResponse.LoginInfo(readString(oLoginInfo, "code"),
                        getInt(oLoginInfo, "src_client_type"),
                        readString(oLoginInfo, "login_channel"));
            }
        }
        return ret;
    }

}
