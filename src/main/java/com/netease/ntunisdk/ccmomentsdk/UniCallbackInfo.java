/*
 * Holds a call's outcome code and message. The fields are package-private, so only code in this
 * package, such as UniCallbackUtil, sets them.
 */
package com.netease.ntunisdk.ccmomentsdk;

/** The outcome of a call that goes back to the caller: a code (0 = fine) and a message. */
public class UniCallbackInfo {
    public static final int CODE_OK = 0;
    public static final int CODE_PARAM_ERROR = 1;

    int code = CODE_OK;
    String msg = "";

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
