/*
 * Describes a failed payment or preload as a fixed code plus free text. Instances come only from
 * the static factories, each of which pins one of the four codes. Both fields are final, so a
 * result does not change after it reaches a callback.
 */
package com.netease.ntunisdk.paylib.api;

/**
 * Why a payment (or preload) did not succeed.
 */
public class ErrorResult {

    /**
     * The codes are distinct small ints so a caller can switch on getCode(), while the message
     * carries the detail.
     */
    public static final int CODE_PARAMS_NULL = 1;
    public static final int CODE_H5_LOAD_FAIL = 2;
    public static final int CODE_UNKNOWN = 3;
    public static final int CODE_USER_CANCEL = 4;

    private final int code;
    private final String message;

    private ErrorResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static ErrorResult requestParamsIsNull(String message) {
        return new ErrorResult(CODE_PARAMS_NULL, message);
    }

    public static ErrorResult h5LoadFailError(String message) {
        return new ErrorResult(CODE_H5_LOAD_FAIL, message);
    }

    public static ErrorResult unknownError(String message) {
        return new ErrorResult(CODE_UNKNOWN, message);
    }

    /** The user left the cashier without a paid order. */
    public static ErrorResult userCancel(String message) {
        return new ErrorResult(CODE_USER_CANCEL, message);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorResult{code=" + code + ", message=" + message + "}";
    }
}
