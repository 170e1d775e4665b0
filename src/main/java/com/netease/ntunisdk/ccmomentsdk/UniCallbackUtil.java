/*
 * Writes error outcomes into a UniCallbackInfo supplied by the caller. A parameter error sets code
 * 1 and a message of the form "param error: <field>".
 */
package com.netease.ntunisdk.ccmomentsdk;

/** Fills a call's outcome. */
public class UniCallbackUtil {

    /** Marks the outcome as a parameter error naming the field; no-op without an outcome. */
    public static void injectParamError(UniCallbackInfo callback, String fieldName) {
        if (callback == null) {
            return;
        }
        callback.code = UniCallbackInfo.CODE_PARAM_ERROR;
        callback.msg = "param error: " + fieldName;
    }
}
