/*
 * The same shape as CheckEnterRequest but with the path /client_enter. Only the path and POST are
 * set here and the rest comes from GameEventRequest. DefaultChannelHandler passes the API prefix
 * as uid.
 */
package com.netease.ntunisdk.aas.net;

import com.netease.ntunisdk.aas.GameEvent;
import com.netease.ntunisdk.core.network.UrlMethod;

/**
 * POSTs a role's enter to /client_enter with the common game event body. The answer carries the
 * role_enter_sn that the role's timing and quit events use.
 */
public final class EnterRequest extends GameEventRequest {

    public EnterRequest(String uid, GameEvent event) {
        super(uid, "/client_enter", event);
    }

    @Override
    public final UrlMethod getMethod() {
        return UrlMethod.POST;
    }
}
