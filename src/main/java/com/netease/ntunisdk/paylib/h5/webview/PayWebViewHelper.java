/*
 * Registers the payment library with the canary module under the name PayLib, with an empty
 * feature list.
 */
package com.netease.ntunisdk.paylib.h5.webview;

import com.netease.ntunisdk.modules.canary.CanaryControl;
import com.netease.ntunisdk.modules.canary.model.Feature;
import com.netease.ntunisdk.modules.canary.model.SDKInfo;
import com.netease.ntunisdk.paylib.strategy.H5PayStrategy;

import java.util.ArrayList;

public class PayWebViewHelper {

    /** The name under which the payment library is known to the canary module. */
    public static final String CANARY_SDK_NAME = "PayLib";

    /** Makes the payment library and its version part of the canary config requests. */
    public static void registerToCanaryControl() {
        // The version comes from H5PayStrategy.VERSION, the same string the cashier's user agent
        // carries.
        CanaryControl.getInstance().registerSDK(
                new SDKInfo(CANARY_SDK_NAME, H5PayStrategy.VERSION, new ArrayList<Feature>()));
    }
}
