/*
 * Adds only the path and the POST method; the headers, body and parsing come from
 * GameEventRequest. DefaultChannelHandler passes the main API prefix as uid.
 */
package com.netease.ntunisdk.aas.net;

import com.netease.ntunisdk.aas.GameEvent;
import com.netease.ntunisdk.core.network.UrlMethod;

/**
 * POSTs a real-name check before entering to /check_enter with the common game event body.
 */
public final class CheckEnterRequest extends GameEventRequest {

    public CheckEnterRequest(String uid, GameEvent event) {
        super(uid, "/check_enter", event);
    }

    @Override
    public final UrlMethod getMethod() {
        return UrlMethod.POST;
    }
}
