/*
 * Carries one feature's configuration for a named SDK, made up of an enabled flag and a free-form
 * parameter map, all set once in the constructor.
 */
package com.netease.ntunisdk.modules.canary.model;

import java.util.Map;

/**
 * Feature configuration.
 */
public class FeatureConfig {

    private final String sdkName;
    private final String featureKey;
    private final boolean enabled;
    private final Map<String, Object> params;

    public FeatureConfig(String sdkName, String featureKey, boolean enabled,
                         Map<String, Object> params) {
        this.sdkName = sdkName;
        this.featureKey = featureKey;
        this.enabled = enabled;
        // The map reference is stored as passed in, so later changes the caller makes to that map
        // show through getParams, and null stays null.
        this.params = params;
    }

    public String getFeatureKey() {
        return featureKey;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public String getSdkName() {
        return sdkName;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
