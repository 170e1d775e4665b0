/*
 * Gives one request parameter's name and value, as read by UrlParamsUtil.
 */
package com.netease.mpay.net.util;

/**
 * One request parameter.
 */
public interface Param {
    String getName();

    String getValue();
}
