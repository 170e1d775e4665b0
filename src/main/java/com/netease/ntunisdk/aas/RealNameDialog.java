/*
 * A hook the host implements to show its own real-name input form.
 */
package com.netease.ntunisdk.aas;

/**
 * The host's real-name input. Returns true when the host was asked to show it.
 */
public interface RealNameDialog {
    boolean showRealName(boolean isChecking, boolean isForceRealName, String realNameInfo);
}
