/*
 * Callbacks for queued events; a true return from onEventFailure halts the EventQueue.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;

public interface EventExecuteListener {
    void onEventSuccess(GameEvent event, ApiResponse2 response);

    boolean onEventFailure(GameEvent event, int code, String msg, int eventType);
}
