/*
 * Stand-in for the maker's HTTP DNS library (not part of this project): a URL whose host was
 * replaced by a resolved address; wrap() gives the connection the original host back.
 */
package com.netease.ntunisdk.core.network;

import java.net.HttpURLConnection;

public class ResolveDnsResult {
    public final String url;
    public final String host;

    public ResolveDnsResult(String url, String host) {
        this.url = url;
        this.host = host;
    }

    public HttpURLConnection wrap(HttpURLConnection connection) {
        connection.setRequestProperty("Host", host);
        return connection;
    }
}
