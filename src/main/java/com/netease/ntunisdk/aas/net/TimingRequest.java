/*
 * POSTs a timing event to "/client_timing", adding the online time and a timing_reason of 1 to the
 * common game event body. It also returns true from isJfGasSignRequired.
 */
package com.netease.ntunisdk.aas.net;

import com.netease.ntunisdk.aas.GameEvent;
import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.core.logs.Logger;
import com.netease.ntunisdk.core.network.UrlMethod;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimingRequest extends GameEventRequest {

    public TimingRequest(String uid, GameEvent event) {
        super(uid, "/client_timing", event);
    }

    @Override
    public final JSONObject createJSONData() {
        // The parent supplies the common keys first. A failed put is logged and the partly built
        // body is still returned.
        JSONObject root = super.createJSONData();

        try {

            root.put("online_time", event.onlineTime);
            root.put("timing_reason", 1);

        } catch (JSONException e) {
            Logger logger = AasLog.logger;
            logger.w(AasLog.formatLog("AAS-Net", "createJSONData failed"));
            logger.logStackTrace(e);
        }
        return root;
    }

    @Override
    public final UrlMethod getMethod() {
        return UrlMethod.POST;
    }

    @Override
    public final boolean isJfGasSignRequired() {
        return true;
    }
}
