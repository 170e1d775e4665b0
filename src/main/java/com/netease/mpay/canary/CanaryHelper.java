/*
 * Connects the SDK to an optional canary-control module without requiring it on the classpath.
 * isAvailable probes for CanaryControl once and caches the answer, and both other methods check it
 * before touching any canary class. registerSdk declares two switchable features under the name
 * "MpaySDK". isFeatureEnabled asks for one of them by that same name. Throwables from the canary
 * module are caught and logged, never rethrown.
 */
package com.netease.mpay.canary;

import com.netease.mpay.Logger2;
import com.netease.ntunisdk.modules.canary.CanaryControl;
import com.netease.ntunisdk.modules.canary.model.Feature;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;
import com.netease.ntunisdk.modules.canary.model.SDKInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class CanaryHelper {
    private static volatile boolean registered = false;
    /**
     * Null means not yet probed; after the first call it holds the result for the rest of the
     * process.
     */
    private static Boolean availableCache = null;

    public static boolean isAvailable() {
        if (availableCache != null) {
            return availableCache;
        }

        try {
            // Only the class lookup is attempted here; a missing class gives false, and no
            // instance is created.
            Class.forName("com.netease.ntunisdk.modules.canary.CanaryControl");
            availableCache = true;
            Logger2.d("MpayCanaryHelper: CanaryControl is available");
        } catch (ClassNotFoundException e) {
            availableCache = false;
            Logger2.d("MpayCanaryHelper: CanaryControl is not available");
        }

        return availableCache;
    }

    public static void registerSdk() {
        // Set only after registerSDK returns, so a call that failed or was skipped lets a later
        // call try again.
        if (registered) {
            return;
        }

        if (!isAvailable()) {
            Logger2.d("MpayCanaryHelper: CanaryControl not available, skip registerSDK");
            return;
        }

        try {
            List<Feature> features = new ArrayList<>();
            features.add(new Feature("mpay_network", null, null, "mpay网络库灰度切换"));
            features.add(new Feature("mpay_webview", null, null, "mpay WebView灰度切换"));

            // The "MpaySDK" name must match the name passed in isFeatureEnabled, or lookups will
            // not refer to these features.
            SDKInfo sdkInfo = new SDKInfo("MpaySDK", "5.21.0", features);

            CanaryControl.getInstance().registerSDK(sdkInfo);
            registered = true;
            Logger2.d("MpayCanaryHelper: Registered MpaySDK to CanaryControl successfully");
        } catch (Throwable e) {
            Logger2.e("MpayCanaryHelper: Failed to register MpaySDK to CanaryControl: " + e.getMessage());
        }
    }

    /**
     * Three possible results: true or false from the canary module, or null when the module is
     * absent or the check throws. Callers must handle null as "no decision". It does not require
     * registerSdk to have run first.
     */
    public static Boolean isFeatureEnabled(String featureName) {
        if (!isAvailable()) {
            return null;
        }

        try {
            FeatureContext context = new FeatureContext();
            boolean enabled = CanaryControl.getInstance().isFeatureEnabledSync("MpaySDK", featureName, context);
            Logger2.d("MpayCanaryHelper: isFeatureEnabledSync(" + featureName + ") = " + enabled);
            return enabled;
        } catch (Throwable e) {
            Logger2.e("MpayCanaryHelper: Failed to check canary feature " + featureName + ": " + e.getMessage());
            return null;
        }
    }

}
