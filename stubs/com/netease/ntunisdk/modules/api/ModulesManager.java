/*
 * Stand-in for the host's module manager (not part of this project). Only the "deviceInfo" module
 * is here: getUDID answers the device id, getTransid one id per process.
 */
package com.netease.ntunisdk.modules.api;

import android.content.Context;

import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONObject;

import java.util.UUID;

public class ModulesManager {
    private static final ModulesManager INST = new ModulesManager();
    private final String transid = UUID.randomUUID().toString();
    private Context context;

    public static ModulesManager getInst() {
        return INST;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public String extendFunc(String module, String submodule, String json) {
        String methodId = "";
        try {
            methodId = new JSONObject(json).optString("methodId");
        } catch (Exception ignored) {
        }
        if ("deviceInfo".equals(submodule)) {
            if ("getUDID".equals(methodId)) {
                return context == null ? "" : UniSdkUtils.getDeviceUDID(context);
            }
            if ("getTransid".equals(methodId)) {
                return transid;
            }
        }
        return "";
    }
}
