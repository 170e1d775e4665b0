/*
 * Describes one SDK by name and version, together with the list of Feature entries it offers, all
 * set in the constructor.
 */
package com.netease.ntunisdk.modules.canary.model;

import java.util.List;

/**
 * SDK information and feature list.
 */
public class SDKInfo {

    /** SDK features */
    private final List<Feature> features;
    /** SDK name */
    private final String sdkName;
    /** SDK version */
    private final String version;

    public SDKInfo(String sdkName, String version, List<Feature> features) {
        this.sdkName = sdkName;
        this.version = version;
        // The list reference is kept as given, so getFeatures returns the caller's own list, or
        // null if null was passed.
        this.features = features;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public String getSdkName() {
        return sdkName;
    }

    public String getVersion() {
        return version;
    }
}
