/*
 * Builds the Battle.net login request with the device id and SSO token. When a refresh session is
 * attached, it also marks the call as a refresh for that session's user.
 */
package com.netease.mpay.server.request.login;

import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class BattleNetAuthRequest extends ExtLoginRequest {

    public static class SessionUser {
        public String userId;
    }

    private String deviceId;
    private String ssoToken;
    private SessionUser refreshSession;

    public BattleNetAuthRequest(String deviceId, String ssoToken) {
        super("/api/users/login/battle_net/auth", ssoToken);
        this.deviceId = deviceId;
        this.ssoToken = ssoToken;
    }

    /**
     * Returns this so it can be chained after the constructor; passing null turns it back into a
     * plain login.
     */
    public BattleNetAuthRequest setRefreshSession(SessionUser refreshSession) {
        this.refreshSession = refreshSession;
        return this;
    }


    @Override
    void addParams(ArrayList params) {
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("sso_token", ssoToken));
        // Without a refresh session, neither scene nor user_id is sent.
        if (null != refreshSession) {
            params.add(new NameValuePair("scene", "refresh"));
            params.add(new NameValuePair("user_id", refreshSession.userId));
        }
    }
}
