package com.netease.mpay.server.request.tag;

/**
 * Marks the requests that act on one order of the user (they send the user's id and token).
 */
public interface RequestTag {
}
