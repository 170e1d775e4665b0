/*
 * Builds the two device identity parameters that device requests send.
 */
package com.netease.mpay.server.request;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.storage.module.DeviceInfo;

import java.util.ArrayList;

/**
 * The identity codes of this device that device requests send.
 */
public abstract class DeviceParams {
    /**
     * The values go in as DeviceInfo holds them, ext_ci first and then ci_code, and a null
     * deviceInfo throws NullPointerException.
     */
    public static ArrayList getDeviceParams(DeviceInfo deviceInfo) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("ext_ci", deviceInfo.extCi));
        params.add(new NameValuePair("ci_code", deviceInfo.ciCode));
        return params;
    }
}
