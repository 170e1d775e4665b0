/*
 * Removes the finished event from its GameEventQueue before passing the result on. Success reaches
 * the delegate only with a non-null response and when skipDelegate is false; failure always
 * reaches it and returns its answer.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;

public final class GatedResultCallback implements EventExecuteListener {
    public final GameEventQueue queue;
    public final boolean skipDelegate;
    public final EventExecuteListener delegate;

    @Override
    public final void onEventSuccess(GameEvent event, ApiResponse2 response) {
        GameEventQueue.pollEvent(queue, event);

        // A null response ends here even when skipDelegate is false.
        if (response == null) return;

        if (skipDelegate) return;

        delegate.onEventSuccess(event, response);
    }

    @Override
    public final boolean onEventFailure(GameEvent event, int code, String message, int extra) {
        GameEventQueue.pollEvent(queue, event);
        return delegate.onEventFailure(event, code, message, extra);
    }

    public GatedResultCallback(GameEventQueue queue, boolean skipDelegate, EventExecuteListener delegate) {
        this.queue = queue;
        this.skipDelegate = skipDelegate;
        this.delegate = delegate;
    }
}
