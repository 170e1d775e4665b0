/*
 * Builds the Douyin login request from an authorization code, an optional migration ticket and the
 * Douyin SDK version; addParams decides which of these reach the server.
 */
package com.netease.mpay.server.request.login;

import android.text.TextUtils;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.task.DouyinLoginTask;

import java.util.ArrayList;

public class DouyinAuthRequest extends ExtLoginRequest {
    String deviceId;
    String code;
    DouyinLoginTask.MigrateTicket migrateTicket;
    String douyinSdkVersion;

    public DouyinAuthRequest(String deviceId,
                             String code,
                             DouyinLoginTask.MigrateTicket migrateTicket,
                             String douyinSdkVersion) {
        // The code also fills the second ExtLoginRequest constructor argument, the slot that the
        // OAuth subclasses fill with an external user id.
        super("/api/users/login/douyin/auth", code);
        this.deviceId = deviceId;
        this.code = code;
        this.migrateTicket = migrateTicket;
        this.douyinSdkVersion = douyinSdkVersion;
    }

    @Override
    void addParams(ArrayList params) {
        params.add(new NameValuePair("device_id", deviceId));
        // The SDK version is always added, even when null, while code and the ticket pair below
        // are conditional.
        params.add(new NameValuePair("douyin_sdk_version", douyinSdkVersion));
        // A null or empty code is left out rather than sent blank.
        if(!TextUtils.isEmpty(code)) {
            params.add(new NameValuePair("code", code));
        }
        // ticket and migrate_login_channel are sent together or not at all, depending on
        // MigrateTicket.isValid.
        if(DouyinLoginTask.MigrateTicket.isValid(migrateTicket)) {
            params.add(new NameValuePair("ticket",migrateTicket.ticket));
            params.add(new NameValuePair("migrate_login_channel",migrateTicket.loginChannel));
        }
    }
}
