/*
 * Holds the server's decision for one feature: an extra string, whether to override the product
 * switch, whether this client is selected for gray release, and an optional enabled flag. The
 * enabled flag has three states, so hasEnabled and isEnabled together tell unset, true and false
 * apart.
 */
package com.netease.ntunisdk.modules.canary.model;

/**
 * Server-side feature configuration.
 */
public class ServerFeatureConfig {

    private final String extra;
    private final boolean overrideProductSwitch;
    private final boolean selectedForGrayRelease;
    /** Optional override; null when unknown */
    private final Boolean enabled;

    public ServerFeatureConfig(String extra, boolean overrideProductSwitch,
                               boolean selectedForGrayRelease) {
        // The three-argument form leaves enabled null, so hasEnabled reports false for configs
        // built this way.
        this(extra, overrideProductSwitch, selectedForGrayRelease, null);
    }

    public ServerFeatureConfig(String extra, boolean overrideProductSwitch,
                               boolean selectedForGrayRelease, Boolean enabled) {
        this.extra = extra;
        this.overrideProductSwitch = overrideProductSwitch;
        this.selectedForGrayRelease = selectedForGrayRelease;
        this.enabled = enabled;
    }

    public String getExtra() {
        return extra;
    }

    public boolean hasEnabled() {
        return enabled != null;
    }

    public boolean isEnabled() {
        // Returns false both when enabled is false and when it is null; call hasEnabled first to
        // tell those two cases apart.
        return Boolean.TRUE.equals(enabled);
    }

    public boolean isSelectedForGrayRelease() {
        return selectedForGrayRelease;
    }

    public boolean shouldOverrideProductSwitch() {
        return overrideProductSwitch;
    }
}
