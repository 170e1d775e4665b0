/*
 * Immutable record of three ints, scene, result and action, fixed at construction.
 */
package com.netease.ntunisdk.unifix.model;

public class FallbackReportData {
    public final int scene;
    public final int result;
    public final int action;

    public FallbackReportData(int scene, int result, int action) {
        this.scene = scene;
        this.result = result;
        this.action = action;
    }
}
