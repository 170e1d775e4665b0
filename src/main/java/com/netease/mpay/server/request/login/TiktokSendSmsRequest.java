/*
 * Asks the server to send a TikTok cloud login SMS for a ticket. It passes the device and URS ids
 * and the login type currently held by LoginManager; no reply parsing is defined here.
 */
package com.netease.mpay.server.request.login;

import android.content.Context;

import com.netease.mpay.login.LoginManager;
import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;

import java.util.ArrayList;

public class TiktokSendSmsRequest extends ApiRequest2 {
    String deviceId;
    String ticket;
    String ursUdid;

    public TiktokSendSmsRequest(String deviceId,
                                String ticket,
                                String ursUdid) {
        super(1, "/api/users/login/tiktok_cloud/send_sms");
        this.deviceId = deviceId;
        this.ticket = ticket;
        this.ursUdid = ursUdid;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("ticket", ticket));
        // urs_udid is sent even when null or empty, unlike GetMobileSmsRequest, which drops it.
        params.add(new NameValuePair("urs_udid", ursUdid));
        // This parameter set is the one TiktokAuthWithSmsRequest sends, minus sms_code.
        params.add(new NameValuePair("login_type", String.valueOf(LoginManager.getInstance().getLoginType())));
        return params;
    }
}
