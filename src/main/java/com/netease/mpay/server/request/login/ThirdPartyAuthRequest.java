/*
 * Builds a third-party channel login whose uid, channel id and display name are sent only inside
 * the encrypted params value built by EncryptedLoginRequest.
 */
package com.netease.mpay.server.request.login;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyAuthRequest extends EncryptedLoginRequest {

    String uid;
    String displayUsername;
    String channelId;

    public ThirdPartyAuthRequest(String gameId,
                                 String deviceId,
                                 byte[] encryptKey,
                                 String uid,
                                 String displayUsername,
                                 String channelId) {
        // The uid is also given to the parent as its external user id; for gameId "g1" and
        // deviceId "d1" the path is /games/g1/devices/d1/users/by_thirdparty.
        super("/games/" + gameId + "/devices/" + deviceId + "/users/by_thirdparty", uid, encryptKey);
        this.uid = uid;
        this.displayUsername = displayUsername;
        this.channelId = channelId;
    }

    @Override
    void putExtraFields(JSONObject root) throws JSONException {
        root.put("uid", uid);
        // The key is written channelid, without an underscore, unlike display_username.
        root.put("channelid", channelId);
        root.put("display_username", displayUsername);
    }
}
