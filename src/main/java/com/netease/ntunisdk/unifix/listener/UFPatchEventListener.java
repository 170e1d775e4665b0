/*
 * Callback for one patch's outcome, failure or success, each with the record as JSON text.
 */
package com.netease.ntunisdk.unifix.listener;

/**
 * Hears the outcome of applying a patch, as the JSON text of the patch's record.
 */
public interface UFPatchEventListener {
    void patchFail(String info);

    void patchSuccess(String info);
}
