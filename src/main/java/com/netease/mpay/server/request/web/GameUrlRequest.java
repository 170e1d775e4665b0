/*
 * Sends the common device fields to a full URL given by the caller. The udid, user id and bind
 * pair are added only when present.
 */
package com.netease.mpay.server.request.web;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.login.LoginUtils;

import java.util.ArrayList;

/*
 * 通用的根据传入URL发起的Request请求
 */
public class GameUrlRequest extends WebRequest {

    String url;
    String deviceId;
    String udid;
    String userId;
    LoginUtils.LoginBindInfo bindInfo;

    public GameUrlRequest(String url, String deviceId, String udid, String userId) {
        // getUrl ignores this empty suffix and returns url as given.
        super("");
        this.url = url;
        this.deviceId = deviceId;
        this.udid = udid;
        this.userId = userId;
        bindInfo = null;
    }

    /**
     * Must be called before getParams for the bind pair to be sent, since the constructor leaves
     * it null.
     */
    public void setBindInfo(LoginUtils.LoginBindInfo bindInfo) {
        this.bindInfo = bindInfo;
    }

    @Override
    public String getUrl(Activity activity, String inExtend) {
        return url;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList params = commonParams(deviceId);
        // TextUtils.isEmpty treats null and "" alike, so either one leaves the field out.
        if( !TextUtils.isEmpty(udid) ) {
            params.add(new NameValuePair("urs_udid", udid));
        }
        if( !TextUtils.isEmpty(userId) ) {
            params.add(new NameValuePair("user_id", userId));
        }
        if (bindInfo != null) {
            params.add(new NameValuePair("bind_user_id", bindInfo.bindUserId));
            params.add(new NameValuePair("bind_token", bindInfo.bindToken));
        }

        return params;
    }
}
