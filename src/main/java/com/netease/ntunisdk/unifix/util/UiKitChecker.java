/*
 * Decides whether the UiKit dialog may be used: a non-zero UNIFIX_DISABLE_UIKIT property turns it
 * off, and otherwise the result is whether the SDK reports the hasUiKit feature.
 */
package com.netease.ntunisdk.unifix.util;

import com.netease.ntunisdk.base.SdkMgr;

public class UiKitChecker {

    public static final String TAG = "M0";

    public static final String DISABLE_UIKIT_KEY = "UNIFIX_DISABLE_UIKIT";

    public static boolean isUiKitAvailable() {
        int disableUikit = SdkMgr.getInst().getPropInt(DISABLE_UIKIT_KEY, 0);
        UniFixLog.debug(TAG, "isUiKitAvailable -> disableUikit: " + disableUikit);
        if (disableUikit != 0) {
            return false;
        }
        return SdkMgr.getInst().hasFeature("hasUiKit");
    }
}
