/*
 * A static facade that returns CanaryControlImpl.getInstance() typed as the ICanaryControl
 * interface.
 */
package com.netease.ntunisdk.modules.canary;

/**
 * Public entry of the canary module: the one ICanaryControl of the process.
 */
public class CanaryControl {

    public static ICanaryControl getInstance() {
        return CanaryControlImpl.getInstance();
    }
}
