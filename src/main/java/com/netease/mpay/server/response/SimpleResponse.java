/*
 * Wraps the single text value given to the constructor.
 */
package com.netease.mpay.server.response;

/**
 * An answer that carries one text value.
 */
public class SimpleResponse {
    public String value;

    public SimpleResponse(String value) {
        this.value = value;
    }
}
