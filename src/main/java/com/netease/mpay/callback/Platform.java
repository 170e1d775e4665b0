/*
 * Keys that choose which listener list ApiEventManager dispatches to.
 */
package com.netease.mpay.callback;

public enum Platform {

    /** 微信平台 */
    WECHAT,

    /** 抖音 */
    DOUYIN;
}
