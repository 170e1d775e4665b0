/*
 * Keeps one AntiAddictionInitCallback in a final field.
 */
package com.netease.ntunisdk.aas;

public final class ServiceHolder {
    public final AntiAddictionInitCallback service;

    public ServiceHolder(AntiAddictionInitCallback service) {
        this.service = service;
    }
}
