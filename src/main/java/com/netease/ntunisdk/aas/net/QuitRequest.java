/*
 * POSTs a quit event to "/client_quit", adding the quit reason and online time to the common game
 * event body from GameEventRequest.
 */
package com.netease.ntunisdk.aas.net;

import com.netease.ntunisdk.aas.GameEvent;
import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.core.logs.Logger;
import com.netease.ntunisdk.core.network.UrlMethod;

import org.json.JSONException;
import org.json.JSONObject;

public final class QuitRequest extends GameEventRequest {

    public QuitRequest(String uid, GameEvent event) {
        super(uid, "/client_quit", event);
    }

    @Override
    public final JSONObject createJSONData() {
        // Starts from the shared body, so these keys are added after the common ones. A failed put
        // is logged and the body is sent as built so far.
        JSONObject root = super.createJSONData();

        try {

            root.put("quit_reason", event.quitReason);
            root.put("online_time", event.onlineTime);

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
}
