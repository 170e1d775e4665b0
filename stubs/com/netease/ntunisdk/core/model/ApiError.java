/* Stand-in for the maker's core library (not part of this project): why a server call failed. */
package com.netease.ntunisdk.core.model;

public class ApiError {
    private final int code;
    private final String reason;

    public ApiError() {
        this(0, "");
    }

    public ApiError(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
