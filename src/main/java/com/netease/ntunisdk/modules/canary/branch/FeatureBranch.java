/*
 * Declares one way to run a feature: it takes the feature's context and may return any object.
 */
package com.netease.ntunisdk.modules.canary.branch;

import com.netease.ntunisdk.modules.canary.model.FeatureContext;

/**
 * One way of doing a feature: its default or its canary branch.
 */
public interface FeatureBranch {

    Object execute(FeatureContext context);
}
