/*
 * Stand-in for the maker's network library (evonet, not part of this project): one request's
 * timeouts.
 */
package com.netease.ntunisdk.evonet;

public class NetConfig {
    public final int connectTimeoutMs;
    public final int readTimeoutMs;

    public NetConfig(int connectTimeoutMs, int readTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }
}
