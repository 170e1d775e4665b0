/*
 * Builds a Facebook OAuth login request. Its path contains the game and device ids, and its body
 * carries the Facebook user id and access token.
 */
package com.netease.mpay.server.request.login;

import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class FacebookAuthRequest extends ExtLoginRequest {
    String deviceId;
    String extUserId;
    String extAccessToken;

    public FacebookAuthRequest(String gameId,
                               String deviceId,
                               String extUserId,
                               String extAccessToken) {
        // For gameId "g1" and deviceId "d1" the path is
        // /games/g1/devices/d1/users/by_oauth/facebook; addParams does not send the device id
        // again.
        super("/games/" + gameId + "/devices/" + deviceId + "/users/by_oauth/facebook", extUserId);
        this.deviceId = deviceId;
        this.extUserId = extUserId;
        this.extAccessToken = extAccessToken;
    }

    @Override
    void addParams(ArrayList params) {
        params.add(new NameValuePair("ext_user_id", extUserId));
        params.add(new NameValuePair("ext_access_token", extAccessToken));
    }
}
