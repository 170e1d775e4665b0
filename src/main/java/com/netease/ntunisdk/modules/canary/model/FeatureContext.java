/*
 * Collects the runtime inputs for a gray-release decision: a mutable key/value parameter map and a
 * product switch value held as a String, both readable and writable after construction.
 */
package com.netease.ntunisdk.modules.canary.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime context for gray release decision.
 */
public class FeatureContext {

    /** Runtime param map */
    private final Map<String, Object> params;
    /** Product feature switch enabled/disabled */
    private String productSwitchEnabled;

    public FeatureContext() {
        // Delegates with null, so the product switch starts unset while the parameter map is still
        // created.
        this(null);
    }

    public FeatureContext(String productSwitchEnabled) {
        this.productSwitchEnabled = productSwitchEnabled;
        // Each instance gets its own HashMap, so getParam returns null for a key that was never
        // set or was set to null.
        this.params = new HashMap<>();
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    public String getProductSwitchEnabled() {
        return productSwitchEnabled;
    }

    public void setParam(String key, Object value) {
        params.put(key, value);
    }

    public void setProductSwitchEnabled(String productSwitchEnabled) {
        this.productSwitchEnabled = productSwitchEnabled;
    }
}
