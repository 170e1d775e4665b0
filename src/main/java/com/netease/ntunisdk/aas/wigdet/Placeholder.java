package com.netease.ntunisdk.aas.wigdet;

/**
 * Marks the Alerter.showAlert call made by the Alerter's own factory methods.
 */
public final class Placeholder {
}
