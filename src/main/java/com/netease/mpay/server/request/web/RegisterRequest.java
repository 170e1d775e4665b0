/*
 * Registers a device at /register2, sending only device_id and opt_fields from commonParams.
 */
package com.netease.mpay.server.request.web;

import android.content.Context;

import java.util.ArrayList;

public class RegisterRequest extends WebRequest {

    String deviceId;

    public RegisterRequest(String deviceId) {
        super("/register2");
        this.deviceId = deviceId;
    }

    @Override
    public ArrayList getParams(Context context) {
       return commonParams(deviceId);
    }
}
