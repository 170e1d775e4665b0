/*
 * Holds the two int fields of a server answer, both 0 until set; toString prints them for logs.
 */
package com.netease.ntunisdk.aas.net;

/**
 * The code and subcode of an anti-addiction server answer; 200 is success.
 */
public class ApiResponse2 {
    public int code;
    public int subcode;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + ", subcode=" + subcode + "}";
    }
}
