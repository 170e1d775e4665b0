/*
 * Sends an OAuth login whose type and bind fields travel encrypted. buildLoginJson makes the JSON,
 * and getParams turns it into bytes and hands it to buildParams with payload as the AES key. The
 * path carries the game and device ids: "g1" and "d1" give /games/g1/devices/d1/users/by_oauth2.
 */
package com.netease.mpay.server.request.web;

import android.content.Context;

import com.netease.mpay.Logger2;
import com.netease.mpay.server.request.login.LoginUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceOauthLogin25Request extends WebRequest {

    String deviceId;
    byte[] payload;
    LoginUtils.LoginBindInfo bindInfo;

    public DeviceOauthLogin25Request(String gameId, String deviceId, byte[] payload) {
        this(gameId, deviceId, payload, null);
    }

    /**
     * Protected so a subclass can add fields to the JSON. A JSONException is logged and the partly
     * filled object is still returned.
     */
    protected JSONObject buildLoginJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("login_type", 25);
            if (bindInfo != null) {
                json.put("bind_user_id", bindInfo.bindUserId);
                json.put("bind_token", bindInfo.bindToken);
            }
        } catch (JSONException e) {
            Logger2.logError(e);
        }
        return json;
    }

    @Override
    public ArrayList getParams(Context context) {
        return buildParams(deviceId, payload, buildLoginJson().toString().getBytes());
    }

    public DeviceOauthLogin25Request(String gameId, String deviceId, byte[] payload, LoginUtils.LoginBindInfo bindInfo) {
        super("/games/" + gameId + "/devices/" + deviceId + "/users/by_oauth2");
        this.deviceId = deviceId;
        this.payload = payload;
        this.bindInfo = bindInfo;
    }
}
