/*
 * Callback for a check box's final state, passed when the dialog is answered.
 */
package com.netease.ntunisdk.unifix.listener;

/**
 * Hears the state of a dialog's check box when the dialog is answered.
 */
public interface CheckBoxListener {
    void onClick(boolean checked);
}
