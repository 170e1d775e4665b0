/*
 * Fetches the signature data for Weixin QR login for a device and login app id, and returns the
 * sign, nonce and timestamp as strings.
 */
package com.netease.mpay.server.request.login;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.WeixinSignInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinSignInfoRequest extends ApiRequest2 {

    String deviceId;
    String loginAppId;

    public WeixinSignInfoRequest(String deviceId, String loginAppId) {
        super(0,"/api/users/login/weixinqr/get_sign_info");
        this.deviceId = deviceId;
        this.loginAppId = loginAppId;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("login_appid",loginAppId));
        return params;
    }

    /**
     * Each field is read with getString and the method declares JSONException, so a failing read
     * stops parsing instead of returning a partly filled WeixinSignInfo.
     */
    @Override
    protected WeixinSignInfo parseResponse(Context context, JSONObject root) throws JSONException{
        WeixinSignInfo resp = new WeixinSignInfo();
        resp.sign = getString(root,"sign");
        resp.nonceStr = getString(root,"nonce_str");
        // timestamp stays a string; no numeric conversion happens here.
        resp.timestamp = getString(root,"timestamp");
        return resp;
    }

}
