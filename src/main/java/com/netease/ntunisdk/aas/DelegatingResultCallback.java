/*
 * Forwards event results to a wrapped listener.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;

public final class DelegatingResultCallback implements EventExecuteListener {
    public final EventExecuteListener delegate;

    @Override
    public final void onEventSuccess(GameEvent event, ApiResponse2 response) {
        // Success is skipped when delegate is null; failure is forwarded with no check and returns
        // the delegate's answer.
        EventExecuteListener l = delegate;
        if (l != null) l.onEventSuccess(event, response);
    }

    @Override
    public final boolean onEventFailure(GameEvent event, int code, String message, int extra) {
        return delegate.onEventFailure(event, code, message, extra);
    }

    public DelegatingResultCallback(EventExecuteListener delegate) {
        this.delegate = delegate;
    }

}
