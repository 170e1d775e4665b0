/*
 * A strategy interface implemented by DefaultChannelHandler and HuaweiChannelHandler; in
 * DefaultChannelHandler, createRequest returns null for an event type that has no request.
 */
package com.netease.ntunisdk.aas.channel;

import com.netease.ntunisdk.aas.AASConfig;
import com.netease.ntunisdk.aas.GameEvent;
import com.netease.ntunisdk.aas.net.AasBaseRequest;

/**
 * What differs between login channels: whether the server counts play time, whether a game in the
 * background quits its role, and the request that carries each role event.
 */
public interface ChannelHandler {
    boolean isDurationCheckEnabled();

    boolean quitsOnBackground();

    AasBaseRequest createRequest(AASConfig config, GameEvent event);
}
