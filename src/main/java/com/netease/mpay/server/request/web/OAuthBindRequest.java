/*
 * A type-25 OAuth login that always puts a bind pair into the JSON before encryption. It calls the
 * three-argument parent constructor, so the parent adds no bind fields of its own and the keys are
 * written only here.
 */
package com.netease.mpay.server.request.web;

import com.netease.mpay.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthBindRequest extends DeviceOauthLogin25Request {

    String bindUserId;
    String bindToken;

    public OAuthBindRequest(String gameId, String deviceId, byte[] payload, String bindUserId, String bindToken) {
        super(gameId, deviceId, payload);
        this.bindUserId = bindUserId;
        this.bindToken = bindToken;
    }

    @Override
    protected JSONObject buildLoginJson() {
        JSONObject json = super.buildLoginJson();
        try {
            // The Android org.json put removes a key whose value is null, so a null id or token is
            // left out of the JSON.
            json.put("bind_user_id", bindUserId);
            json.put("bind_token", bindToken);
        } catch (JSONException e) {
            Logger2.logError(e);
        }
        return json;
    }
}
