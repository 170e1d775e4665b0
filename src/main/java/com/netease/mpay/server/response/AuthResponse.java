/*
 * Holds the auth answer's JSON text in one public field.
 */
package com.netease.mpay.server.response;

/**
 * The server's answer to the game's auth, as it came (JSON text); empty before any.
 */
public class AuthResponse {
    public String json;
}
