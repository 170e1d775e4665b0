/*
 * Receives the outcome of a QUERY event sent by QueryTask: a non-null response goes to the session
 * listener's onQuerySuccess, a null one is dropped, and a failure is handed to
 * RoleSession.handleErrorCode.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;
import com.netease.ntunisdk.aas.wigdet.AasLog;

public final class QueryCallback implements EventExecuteListener {
    public final QueryTask owner;

    public QueryCallback(QueryTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onEventSuccess(GameEvent event, ApiResponse2 apiResponse) {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "onQuery onFinish"), new Object[]{apiResponse});
        if (apiResponse == null) {
            return;
        }

        owner.session.listener.onQuerySuccess(event, apiResponse);
    }

    @Override
    public final boolean onEventFailure(GameEvent event, int errorCode, String message, int submessage) {
        // Returns whether handleErrorCode treated the error as handled.
        return owner.session.handleErrorCode(event, errorCode, message, submessage);
    }
}
