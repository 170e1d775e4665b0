/*
 * Acts on the server's answer to the real-name QUERY sent on timeout. aasGuide picks the outcome,
 * with subcode 4 forcing case 1: 0 and 3 show the real-name guide, 1 turns anti-addiction off and
 * reports an unlimited left time, and 2 clears the error flag and re-enters the current role.
 * Failure also shows the guide and returns false.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;
import com.netease.ntunisdk.aas.net.ClientQueryResponse;

public final class RealNameResultHandler implements EventExecuteListener {
    public final AntiAddiction addiction;

    @Override
    public final void onEventSuccess(GameEvent event, ApiResponse2 response) {
        // The response is cast to ClientQueryResponse; aasGuide values outside 0 to 3 do nothing.
        ClientQueryResponse cq = (ClientQueryResponse)response;
        int aasGuide =  cq.aasGuide;
        if(cq.subcode == 4){
            aasGuide = 1;
        }
        switch (aasGuide) {
            case 0: {
                AntiAddiction.showRealnameGuide(addiction, addiction.lastMessage);
            } break;
            case 1: {
                addiction.forbidAAS = true;
                addiction.resetCountDown();
                // 2147483647 is Integer.MAX_VALUE, reported as the left time after the countdown
                // is reset.
                addiction.callback.callback.onAASLeftTime(false, 2147483647L);
            } break;
            case 2: {
                addiction.hasError = false;
                addiction.sessionManager.enter(addiction.sessionManager.currentRole);
            } break;
            case 3: {
                AntiAddiction.showRealnameGuide(addiction, addiction.lastMessage);
            } break;
        }
    }

    @Override
    public final boolean onEventFailure(GameEvent event, int code, String message, int extra) {
        AntiAddiction.showRealnameGuide(addiction, addiction.lastMessage);
        return false;
    }

    public RealNameResultHandler(AntiAddiction addiction) {
        this.addiction = addiction;
    }
}
