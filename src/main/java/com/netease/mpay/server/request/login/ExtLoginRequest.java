/*
 * Base of the login calls that hand the server a credential obtained elsewhere. A subclass writes
 * its fields into the list in addParams. getParams starts every call with a new empty list, so no
 * values carry over between calls. parseResponse reads the answer with LoginSuccessResponse.parse,
 * which throws when the user's id or token is missing.
 */
package com.netease.mpay.server.request.login;

import android.content.Context;

import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.LoginSuccessResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A login with a credential from elsewhere (a platform, an SMS code, a ticket, a QR code). Sent as
 * a POST; the answer is the logged-in user.
 */
public abstract class ExtLoginRequest extends ApiRequest2 {
    /** The user id on the other side, when the login has one. */
    protected String extUserId;
    /** The account this login is bound to, when there is one. */
    protected LoginUtils.LoginBindInfo bindInfo;

    /**
     * This constructor always uses POST (1), and the other one lets a subclass pick the method.
     */
    protected ExtLoginRequest(String url, String extUserId) {
        super(1, url);
        this.extUserId = extUserId;
    }

    protected ExtLoginRequest(int method, String url) {
        super(method, url);
    }

    /**
     * The method is package-private, so only login requests in this package can implement it.
     */
    abstract void addParams(ArrayList params);

    @Override
    public ArrayList getParams(Context context) {
        ArrayList params = new ArrayList();
        addParams(params);
        return params;
    }

    @Override
    protected LoginSuccessResponse parseResponse(Context context, JSONObject response) throws JSONException {
        return LoginSuccessResponse.parse(response);
    }
}
