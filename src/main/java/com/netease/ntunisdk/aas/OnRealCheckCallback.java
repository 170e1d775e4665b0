/*
 * A one-method callback through which the caller receives a check's outcome.
 */
package com.netease.ntunisdk.aas;

/**
 * The end of a real-name check: an error (with its code) or the server's real-name status.
 */
public interface OnRealCheckCallback {
    void onFinish(boolean isError, int code, int realNameStatus, String msg);
}
