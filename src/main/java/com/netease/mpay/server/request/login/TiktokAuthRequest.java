/*
 * Builds the TikTok cloud login request from an access token, a migration ticket or both. It adds
 * the package name, the URS device id, the user's confirmation flag and the login type currently
 * held by LoginManager.
 */
package com.netease.mpay.server.request.login;

import android.text.TextUtils;

import com.netease.mpay.login.LoginManager;
import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.task.TiktokLoginTask;

import java.util.ArrayList;

public class TiktokAuthRequest extends ExtLoginRequest {
    String deviceId;
    String accessToken;
    String packageName;
    String ursUdid;
    TiktokLoginTask.MigrateTicket migrateTicket;
    boolean isConfirmed;

    public TiktokAuthRequest(String deviceId,
                             String accessToken,
                             TiktokLoginTask.MigrateTicket migrateTicket,
                             String packageName,
                             String ursUdid,
                             boolean isConfirmed) {
        // Unlike the Douyin and Weixin requests, this uses the parent's (int, url) constructor, so
        // no external user id is passed up.
        super(1,"/api/users/login/tiktok_cloud/auth");
        this.deviceId = deviceId;
        this.accessToken = accessToken;
        this.migrateTicket = migrateTicket;
        this.packageName = packageName;
        this.ursUdid = ursUdid;
        this.isConfirmed = isConfirmed;
    }

    @Override
    void addParams(ArrayList params) {
        params.add(new NameValuePair("device_id", deviceId));
        // A null or empty access token is left out, so a request with a valid migration ticket can
        // carry the ticket without a token.
        if (!TextUtils.isEmpty(accessToken)) {
            params.add(new NameValuePair("access_token", accessToken));
        }
        if(TiktokLoginTask.MigrateTicket.isValid(migrateTicket)) {
            params.add(new NameValuePair("ticket",migrateTicket.ticket));
            params.add(new NameValuePair("migrate_login_channel",migrateTicket.loginChannel));
        }
        // From here on every parameter is always sent, even when null; package_name and urs_udid
        // get no emptiness check.
        params.add(new NameValuePair("package_name", packageName));
        params.add(new NameValuePair("urs_udid", ursUdid));
        // The confirmation flag is sent as "1" or "0".
        params.add(new NameValuePair("is_confirmed", isConfirmed ? "1" : "0"));
        // The login type is read from the LoginManager singleton when parameters are built, not at
        // construction, and is sent as a decimal string.
        params.add(new NameValuePair("login_type", String.valueOf(LoginManager.getInstance().getLoginType())));
    }
}
