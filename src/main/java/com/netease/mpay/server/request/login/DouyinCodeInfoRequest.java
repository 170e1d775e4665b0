/*
 * Asks the server for information tied to a Douyin authorization code and returns the whole reply
 * without picking out any fields.
 */
package com.netease.mpay.server.request.login;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.DouyinCodeInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class DouyinCodeInfoRequest extends ApiRequest2{
    String deviceId;
    String code;

    public DouyinCodeInfoRequest(String deviceId,
                                 String code) {
        super(1, "/api/other/douyin/get_info_by_code");
        this.deviceId = deviceId;
        this.code = code;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList params = new ArrayList();
        // Both parameters are added unconditionally, even when null.
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("code", code));
        return params;
    }

    @Override
    protected DouyinCodeInfo parseResponse(Context context, JSONObject root) {
        DouyinCodeInfo resp = new DouyinCodeInfo();
        // The complete reply is kept as JSON text for the caller to interpret.
        resp.json = root.toString();
        return resp;
    }
}
