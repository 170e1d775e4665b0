/*
 * Returns the server address and reads the system property on every call, so a change applies from
 * the next call on; getBaseUrl returns the same value.
 */
package com.netease.mpay;

/**
 * Address of the login and payment server. The JVM setting "mpay.server.address" overrides the
 * built-in one (the tests point it at the server stand-in on this machine).
 */
public abstract class ServerAddress {
    private static final String DEFAULT_ADDRESS = "https://mpay.example";

    public static String getAddress() {
        String address = System.getProperty("mpay.server.address");
        // A null or empty property falls back to the built-in address.
        return address == null || address.isEmpty() ? DEFAULT_ADDRESS : address;
    }

    public static String getBaseUrl() {
        return getAddress();
    }
}
