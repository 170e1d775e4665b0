/*
 * Turns off the duration check and the background quit, but builds role requests by delegating to
 * a DefaultChannelHandler, so both channels send the same requests to the same prefix.
 */
package com.netease.ntunisdk.aas.channel;

import com.netease.ntunisdk.aas.AASConfig;
import com.netease.ntunisdk.aas.GameEvent;
import com.netease.ntunisdk.aas.hw.HWChannelApi;
import com.netease.ntunisdk.aas.net.AasBaseRequest;

/**
 * A login channel that keeps the play time itself: no duration check and no background quit. Role
 * events still go to the server as with the default channel.
 */
public final class HuaweiChannelHandler implements ChannelHandler {
    public final HWChannelApi api;
    /**
     * DefaultChannelHandler holds no state, so one private instance serves every createRequest
     * call.
     */
    private final DefaultChannelHandler requests = new DefaultChannelHandler();

    public HuaweiChannelHandler(HWChannelApi api) {
        this.api = api;
    }

    @Override
    public boolean isDurationCheckEnabled() {
        return false;
    }

    @Override
    public boolean quitsOnBackground() {
        return false;
    }

    @Override
    public AasBaseRequest createRequest(AASConfig config, GameEvent event) {
        return requests.createRequest(config, event);
    }
}
