/*
 * Handles a ClientQueryResponse like RealNameResultHandler but logs the player out instead of
 * showing the guide. With subcode 4 forcing case 1, aasGuide 0 or 3 logs out, 1 disables
 * anti-addiction and reports an unlimited left time, and 2 clears the error flag and re-enters the
 * current role. Other values do nothing. Failure also logs out and returns false.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;
import com.netease.ntunisdk.aas.net.ClientQueryResponse;

public final class ServerResultHandler implements EventExecuteListener {
    public final AntiAddiction addiction;

    @Override
    public final void onEventSuccess(GameEvent event, ApiResponse2 response) {
        ClientQueryResponse cq  = (ClientQueryResponse)response;
        int aasGuide =  cq.aasGuide;
        if(cq.subcode == 4){
            aasGuide = 1;
        }
        switch (aasGuide) {
            case 0:
            case 3: {
                addiction.callback.onLogout();
            } break;
            case 1: {
                addiction.forbidAAS = true;
                addiction.resetCountDown();
                addiction.callback.callback.onAASLeftTime(false, 2147483647L);
            } break;
            case 2: {
                addiction.hasError = false;
                addiction.sessionManager.enter(addiction.sessionManager.currentRole);
            } break;
        }
    }

    @Override
    public final boolean onEventFailure(GameEvent event, int code, String message, int extra) {
        addiction.callback.onLogout();
        return false;
    }

    public ServerResultHandler(AntiAddiction addiction) {
        this.addiction = addiction;
    }

}
