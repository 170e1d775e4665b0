/* Stand-in for the plug-in host framework (not part of this project): result of an HTTPQueue item. */
package com.netease.ntunisdk.base.utils;

public interface HTTPCallback {
    /** result: the response body ("" on failure); status: the HTTP status code, or "-1" when no answer came. */
    boolean processResult(String result, String status);
}
