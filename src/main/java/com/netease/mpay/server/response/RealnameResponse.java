/*
 * Holds the realname type and whether needAas is set.
 */
package com.netease.mpay.server.response;

public class RealnameResponse {
    public String realnameType;
    public boolean needAas;
}
