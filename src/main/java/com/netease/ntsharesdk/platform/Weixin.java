/*
 * Keeps one shared instance; handleResponse logs every response and passes only the outcome of a
 * send-message response to the SDK instance from SdkMgr.
 */
package com.netease.ntsharesdk.platform;

import com.netease.ntsharesdk.Platform;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * The WeChat platform of the share module. WeChat's answer to a share (WeixinShareListener hands
 * it on) ends the game's share: shareFinished(true) when it was sent. Other answers (login, pay)
 * belong to the login module and are only logged.
 */
public class Weixin extends Platform {
    private static final Weixin sInstance = new Weixin();

    public static Weixin getInst() {
        return sInstance;
    }

    public void handleResponse(BaseResp resp) {
        dLog("Weixin resp type:" + resp.getType() + ", errCode:" + resp.errCode + ", errStr:" + resp.errStr);
        // Only a send-message response is reported: errCode ERR_OK reports true, and a cancel or
        // any other error reports false.
        if (resp.getType() != ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            return;
        }
        SdkBase base = SdkMgr.getInst();
        // No report is made when SdkMgr has no instance.
        if (base != null) {
            base.shareFinished(resp.errCode == BaseResp.ErrCode.ERR_OK);
        }
    }
}
