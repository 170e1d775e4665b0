/*
 * Logs in with a URS access token plus a description of the device: its name, system version,
 * resolution, model and a unique id. Each value is copied as given into its own parameter, with no
 * checks or conversion in this class.
 */
package com.netease.mpay.server.request.login;

import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class UrsTokenLoginRequest extends ExtLoginRequest {

    String deviceId;
    String accessToken;
    String gameId;
    String packageName;
    String deviceName;
    String systemVersion;
    String resolution;
    String deviceModel;
    String uniqueId;

    public UrsTokenLoginRequest(String gameId,
                                String deviceId,
                                String accessToken,
                                String packageName,
                                String deviceName,
                                String systemVersion,
                                String resolution,
                                String deviceModel,
                                String uniqueId) {
        // Uses the parent's (int, url) constructor, so no external user id is passed up to
        // ExtLoginRequest.
        super(1,"/api/users/login/urs_token_login");
        this.gameId = gameId;
        this.deviceId = deviceId;
        this.accessToken = accessToken;
        this.packageName = packageName;
        this.deviceName = deviceName;
        this.systemVersion = systemVersion;
        this.resolution = resolution;
        this.deviceModel = deviceModel;
        this.uniqueId = uniqueId;

    }

    @Override
    void addParams(ArrayList params) {
        // Every value is added in this fixed order even when null or empty; no parameter here is
        // optional.
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("access_token", accessToken));
        params.add(new NameValuePair("package_name", packageName));
        params.add(new NameValuePair("device_name", deviceName));
        params.add(new NameValuePair("system_version", systemVersion));
        params.add(new NameValuePair("resolution", resolution));
        params.add(new NameValuePair("device_model", deviceModel));
        params.add(new NameValuePair("unique_id", uniqueId));
    }
}
