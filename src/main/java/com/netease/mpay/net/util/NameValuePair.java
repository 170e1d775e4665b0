/*
 * An immutable name and value pair that serves as one request parameter and prints itself as
 * "name=value".
 */
package com.netease.mpay.net.util;

public class NameValuePair implements Param {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Gives raw text with no URL-encoding, unlike the strings UrlParamsUtil builds from the
        // same pairs.
        return name + "=" + value;
    }
}
