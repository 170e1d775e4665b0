/*
 * Generic end-of-request callback. AuthApi calls it with data "getShareId" and the share id as
 * extra.
 */
package com.netease.ntunisdk.douyinapi;

/**
 * The end of a DouYin request: data names what finished, extra is its result (a share id, an auth
 * code); errorCode 0 is success.
 */
public interface Callback<T> {
    void onFinish(String data, T extra, int errorCode, String errorMsg);
}
