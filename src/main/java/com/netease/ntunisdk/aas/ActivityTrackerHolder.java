/*
 * Holds the single ActivityTracker shared by the package, created at class load.
 */
package com.netease.ntunisdk.aas;

public abstract class ActivityTrackerHolder {
    public static final ActivityTracker activityTracker = new ActivityTracker();
}
