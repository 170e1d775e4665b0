/*
 * Answers yes to both channel questions and maps each role event type to its request class. Every
 * request is aimed at the config's main API prefix.
 */
package com.netease.ntunisdk.aas.channel;

import com.netease.ntunisdk.aas.AASConfig;
import com.netease.ntunisdk.aas.GameEvent;
import com.netease.ntunisdk.aas.net.AasBaseRequest;
import com.netease.ntunisdk.aas.net.CheckEnterRequest;
import com.netease.ntunisdk.aas.net.EnterRequest;
import com.netease.ntunisdk.aas.net.QuitRequest;
import com.netease.ntunisdk.aas.net.TimingRequest;

/**
 * The server counts play time; a role in the background quits after AASConfig.APP_KEEP_LIVE
 * seconds and enters again in the foreground.
 */
public final class DefaultChannelHandler implements ChannelHandler {
    @Override
    public boolean isDurationCheckEnabled() {
        return true;
    }

    @Override
    public boolean quitsOnBackground() {
        return true;
    }

    /**
     * Null for an event type that has no role request here.
     */
    @Override
    public AasBaseRequest createRequest(AASConfig config, GameEvent event) {
        // The prefix is read on every call instead of being stored, so each request uses the
        // config's value at that moment.
        String host = config.getMainApiPrefix();
        switch (event.type) {
            // The check before entering, the enter itself, the periodic timing report and the quit
            // each have their own request class and path.
            case CHECK_ENTER:
                return new CheckEnterRequest(host, event);
            case ENTER:
                return new EnterRequest(host, event);
            case TIMING:
                return new TimingRequest(host, event);
            case QUIT:
                return new QuitRequest(host, event);
            default:
                // Other event types get null, so a caller has to check the result before calling
                // fetch on it.
                return null;
        }
    }
}
