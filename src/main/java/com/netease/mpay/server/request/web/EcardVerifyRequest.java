/*
 * Verifies an ecard payment for one order. The game and order ids go in the path, and the user id
 * and token go in the form; orderId is not kept past the constructor.
 */
package com.netease.mpay.server.request.web;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.tag.RequestTag;

import java.util.ArrayList;

public class EcardVerifyRequest extends WebRequest implements RequestTag {

    String userId;
    String token;

    public EcardVerifyRequest(String gameId, String userId, String token, String orderId) {
        super("/games/" + gameId + "/orders/" + orderId + "/payments/ecard/verify.html");
        this.userId = userId;
        this.token = token;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList params = new ArrayList();
        // The user id is sent under the key id, not user_id.
        params.add(new NameValuePair("id", userId));
        params.add(new NameValuePair("token", token));
        return params;
    }

}
