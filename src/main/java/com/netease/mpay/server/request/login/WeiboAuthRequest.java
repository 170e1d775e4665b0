/*
 * Builds a Weibo OAuth login request. As in FacebookAuthRequest, the game and device ids go only
 * into the path, and the body carries the Weibo user id and access token.
 */
package com.netease.mpay.server.request.login;

import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class WeiboAuthRequest extends ExtLoginRequest {
    String extUserId;
    String extAccessToken;

    public WeiboAuthRequest(String gameId, String deviceId,
                               String extUserId,
                               String extAccessToken) {
        // For gameId "g1" and deviceId "d1" the path is /games/g1/devices/d1/users/by_oauth/weibo.
        super("/games/" + gameId + "/devices/" + deviceId + "/users/by_oauth/weibo", extUserId);
        this.extUserId = extUserId;
        this.extAccessToken = extAccessToken;
    }

    @Override
    void addParams(ArrayList params) {
        params.add(new NameValuePair("ext_user_id", extUserId));
        params.add(new NameValuePair("ext_access_token", extAccessToken));
    }
}
