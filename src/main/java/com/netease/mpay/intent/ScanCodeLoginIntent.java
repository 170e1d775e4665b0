/*
 * Data for the page that confirms a login on another device: the flow's shared CommonData, the
 * game's login settings and the scanned login info, all fixed when built.
 */
package com.netease.mpay.intent;

import com.netease.mpay.server.response.LoginConfig;
import com.netease.mpay.server.response.LoginScanInfo;

/**
 * The scan-code login page's data: a login on another device to confirm.
 */
public class ScanCodeLoginIntent extends IntentData {
    public final CommonData commonData;
    public final LoginConfig loginConfig;
    public final LoginScanInfo scanInfo;

    public ScanCodeLoginIntent(CommonData commonData, LoginConfig loginConfig, LoginScanInfo scanInfo) {
        this.commonData = commonData;
        this.loginConfig = loginConfig;
        this.scanInfo = scanInfo;
    }
}
