/* Stand-in for the maker's core library (not part of this project): a failed server call. */
package com.netease.ntunisdk.core.model;

public class ApiCallException extends RuntimeException {
    public final int errorCode;
    private final ApiError error;

    public ApiCallException(int errorCode, ApiError error) {
        super(error == null ? "api call failed: " + errorCode : error.getCode() + " " + error.getReason());
        this.errorCode = errorCode;
        this.error = error;
    }

    public ApiError getError() {
        return error;
    }
}
