/*
 * A configured login client that reports whether it can be used.
 */
package com.netease.mpay.auth;

/**
 * A login platform's client that the game configured in place of a client id.
 */
public interface OAuthClient {
    boolean isAvailable();
}
