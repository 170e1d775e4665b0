/* Stand-in for the maker's core library (not part of this project): the body of an HTTP answer. */
package com.netease.ntunisdk.core.network;

public class UrlResponse {
    public final byte[] content;

    public UrlResponse(byte[] content) {
        this.content = content;
    }
}
