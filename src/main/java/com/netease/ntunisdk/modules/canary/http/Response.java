/*
 * Holds one HTTP result as an immutable pair: code and body are fixed at construction, and
 * toString prints both for logging.
 */
package com.netease.ntunisdk.modules.canary.http;

/**
 * An HTTP answer: the status code and the body, or -999 and the error's message.
 */
public class Response {

    private final int code;
    private final String body;

    public Response(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "Response{code=" + code + ", body=" + body + "}";
    }
}
