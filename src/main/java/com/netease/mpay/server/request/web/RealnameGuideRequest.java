/*
 * Fetches the realname guide for a user by sending the user id, under the key id, and the token as
 * plain form fields.
 */
package com.netease.mpay.server.request.web;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class RealnameGuideRequest extends WebRequest {

    String userId;
    String token;
    public RealnameGuideRequest(String userId, String token) {
        super("/api/users/realname/guide");

        this.userId = userId;
        this.token = token;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("id", userId));
        params.add(new NameValuePair("token", token));
        return params;
    }
}
