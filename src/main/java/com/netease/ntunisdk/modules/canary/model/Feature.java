/*
 * Holds one immutable feature definition: a key, a description and two FeatureBranch values, one
 * for the default path and one for the canary path. All four are fixed by the constructor and read
 * back through getters, and toString prints only the key and the description.
 */
package com.netease.ntunisdk.modules.canary.model;

import com.netease.ntunisdk.modules.canary.branch.FeatureBranch;

/**
 * Feature definition and branch strategy.
 */
public class Feature {

    private final String featureKey;
    private final FeatureBranch defaultBranch;
    /**
     * No choice between the default branch and this one is made in this class; callers read both
     * through the getters.
     */
    private final FeatureBranch canaryBranch;
    private final String description;

    public Feature(String featureKey, FeatureBranch defaultBranch,
                   FeatureBranch canaryBranch, String description) {
        this.featureKey = featureKey;
        this.defaultBranch = defaultBranch;
        this.canaryBranch = canaryBranch;
        this.description = description;
    }

    public FeatureBranch getCanaryBranch() {
        return canaryBranch;
    }

    public FeatureBranch getDefaultBranch() {
        return defaultBranch;
    }

    public String getDescription() {
        return description;
    }

    public String getFeatureKey() {
        return featureKey;
    }

    @Override
    public String toString() {
        return "Feature{featureKey='" + featureKey + "', description='" + description + "'}";
    }
}
