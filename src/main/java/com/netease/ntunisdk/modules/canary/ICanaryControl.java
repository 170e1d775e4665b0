/*
 * Contract of the canary module. A caller initializes it with a context and string params,
 * registers SDKs, starts a config fetch for everything or for one feature, and then queries
 * features by SDK name and feature key. Each feature query comes as a plain method paired with a
 * Sync one.
 */
package com.netease.ntunisdk.modules.canary;

import android.content.Context;

import com.netease.ntunisdk.modules.canary.http.HttpClient;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;
import com.netease.ntunisdk.modules.canary.model.SDKInfo;

import java.util.Map;

/**
 * Feature gating for the SDKs of a game: each SDK registers its features, the config server
 * decides per device which of them take their canary branch.
 */
public interface ICanaryControl {

    /**
     * PayHandler.preInit passes gameId, udid and appChannel here, and catches a RuntimeException
     * thrown from this call.
     */
    void initialize(Context context, Map<String, String> params);

    void setHttpClient(HttpClient httpClient);

    void registerSDK(SDKInfo sdkInfo);

    void updateCanaryConfigAsync();

    void updateCanaryConfigAsync(String sdkName, String featureKey);

    /**
     * Listeners added here are told when a fetch ends, on the main thread according to
     * ConfigUpdateListener.
     */
    void addConfigUpdateListener(ConfigUpdateListener listener);

    void removeConfigUpdateListener(ConfigUpdateListener listener);

    void removeAllConfigUpdateListeners();

    void updateParams(Map<String, String> params);

    boolean isFeatureEnabled(String sdkName, String featureKey, FeatureContext context);

    boolean isFeatureEnabledSync(String sdkName, String featureKey, FeatureContext context);

    Object executeFeature(String sdkName, String featureKey, FeatureContext context);

    Object executeFeatureSync(String sdkName, String featureKey, FeatureContext context);

    String getFeatureExtra(String sdkName, String featureKey);

    String getFeatureExtraSync(String sdkName, String featureKey);

    String getFingerprint();

    String getBaseUrl();

    int getDeviceSeed();

    HttpClient getHttpClient();

    void uploadLogProxy(Proxy<Void, String> uploadProxy);
}
