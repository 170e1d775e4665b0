/*
 * Holds the JSON text of a Douyin code answer.
 */
package com.netease.mpay.server.response;

public class DouyinCodeInfo {
    public String json;
}
