/*
 * One shared holder of session values from the cloud SDK, read through getters; isCloud depends
 * only on the risk info.
 */
package com.netease.mpay.bridge.douyin;

import android.text.TextUtils;

/**
 * What the DouYin cloud SDK told the module of the current session; it is a cloud session once
 * the SDK has sent its risk info.
 */
public class DouYinProxy {
    private static final DouYinProxy sInstance = new DouYinProxy();
    private String cloudRiskInfo;
    /**
     * Zero until set.
     */
    private int osdkPkgType;
    private String gameUserId;
    private String douyinOpenId;

    public static DouYinProxy getInst() {
        return sInstance;
    }

    public boolean isCloud() {
        // TextUtils.isEmpty treats null and "" alike, so either one reads as not cloud.
        return !TextUtils.isEmpty(cloudRiskInfo);
    }

    public String getCloudRiskInfo() {
        return cloudRiskInfo;
    }

    public int getOsdkPkgType() {
        return osdkPkgType;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getDouyinOpenId() {
        return douyinOpenId;
    }
}
