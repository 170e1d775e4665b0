/*
 * Holds one CheckStartTask, fixed at construction.
 */
package com.netease.ntunisdk.aas;

public final class DialogHolder {
    public final CheckStartTask dialog;

    public DialogHolder(CheckStartTask dialog) {
        this.dialog = dialog;
    }
}
