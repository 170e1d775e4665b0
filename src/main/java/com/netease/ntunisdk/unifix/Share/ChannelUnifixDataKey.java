package com.netease.ntunisdk.unifix.Share;

/** 关于渠道在Manifest里配置的Data定义 */
public interface ChannelUnifixDataKey
{
    /** 渠道host.info配置 */
    String UNIFIX_LITE_WEB_URL = "UNIFIX_LITE_WEB_URL";
    /** 渠道在crashHunter上的appKey */
    String UNIFIX_LITE_CRASH_HUNTER_APP_KEY = "UNIFIX_LITE_CRASH_HUNTER_APP_KEY";
    /** 渠道在crashHunter上的projectID */
    String UNIFIX_LITE_CRASH_HUNTER_PROJECT_ID = "UNIFIX_LITE_CRASH_HUNTER_PROJECT_ID";
}
