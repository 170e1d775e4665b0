/*
 * Keeps one CountDownToastTask in a final field.
 */
package com.netease.ntunisdk.aas;

public final class ManagerHolder {
    public final CountDownToastTask manager;

    public ManagerHolder(CountDownToastTask manager) {
        this.manager = manager;
    }
}
