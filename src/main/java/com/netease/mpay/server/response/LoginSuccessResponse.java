/*
 * Turns a login answer into the logged-in user. Only the "user" object, its id and its token are
 * required, and a missing one throws JSONException.
 */
package com.netease.mpay.server.response;

import com.netease.mpay.server.request.ApiRequest2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A logged-in user, from the answer's "user" object (id and token required).
 */
public class LoginSuccessResponse {
    public String userId;
    public String token;
    public String account;
    public int loginType;
    public int type;
    public String maskRelatedMobile;
    public String url;

    public static LoginSuccessResponse parse(JSONObject response) throws JSONException {
        JSONObject user = ApiRequest2.getJSONObject(response, "user");
        LoginSuccessResponse ret = new LoginSuccessResponse();
        ret.userId = ApiRequest2.getString(user, "id");
        ret.token = ApiRequest2.getString(user, "token");
        // Optional fields read as "" for account and mask_related_mobile, or 0 for the numbers,
        // when absent. url reads as null when absent, so a caller can tell no url from an empty
        // one.
        ret.account = ApiRequest2.optString(user, "account");
        ret.loginType = ApiRequest2.optInt(user, "login_type");
        ret.type = ApiRequest2.optInt(user, "type");
        ret.maskRelatedMobile = ApiRequest2.optString(user, "mask_related_mobile");
        ret.url = ApiRequest2.readString(user, "url");
        return ret;
    }
}
