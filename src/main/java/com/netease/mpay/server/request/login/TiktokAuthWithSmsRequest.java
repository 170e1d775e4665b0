/*
 * Completes TikTok cloud login with an SMS code. It sends a ticket and the code together with the
 * device and URS ids and the login type currently held by LoginManager.
 */
package com.netease.mpay.server.request.login;

import com.netease.mpay.login.LoginManager;
import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class TiktokAuthWithSmsRequest extends ExtLoginRequest {
    String deviceId;
    String ticket;
    String smsCode;
    String ursUdid;


    public TiktokAuthWithSmsRequest(String deviceId,
                                    String ticket,
                                    String smsCode,
                                    String ursUdid) {
        // Uses the parent's (int, url) constructor, so no external user id is passed up.
        super(1, "/api/users/login/tiktok_cloud/auth_with_sms");
        this.deviceId = deviceId;
        this.ticket = ticket;
        this.smsCode = smsCode;
        this.ursUdid = ursUdid;
    }

    @Override
    void addParams(ArrayList params) {
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("ticket", ticket));
        // All five parameters are added unconditionally, even when null or empty.
        params.add(new NameValuePair("sms_code", smsCode));
        params.add(new NameValuePair("urs_udid", ursUdid));
        // Read from LoginManager when parameters are built, as TiktokSendSmsRequest does, so both
        // calls report the same type unless it changes between them.
        params.add(new NameValuePair("login_type", String.valueOf(LoginManager.getInstance().getLoginType())));
    }
}
