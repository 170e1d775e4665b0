/*
 * Stand-in for the DouYin open SDK (no registry serves it): the DouYin app's answer. errorCode 0
 * is success. A response travels in an intent's extras: its type under KEY_TYPE, then each
 * subclass's fields (toBundle / fromBundle).
 */
package com.bytedance.sdk.open.aweme.common.model;

import android.os.Bundle;

public abstract class BaseResp {
    public static final String KEY_TYPE = "_douyin_params_type";
    private static final String KEY_ERROR_CODE = "_douyin_params_error_code";
    private static final String KEY_ERROR_MSG = "_douyin_params_error_msg";

    public int errorCode;
    public String errorMsg;

    public abstract int getType();

    public boolean isSuccess() {
        return errorCode == 0;
    }

    /** What the DouYin app puts into the intent that starts the app's callback activity. */
    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_TYPE, getType());
        bundle.putInt(KEY_ERROR_CODE, errorCode);
        bundle.putString(KEY_ERROR_MSG, errorMsg);
    }

    public void fromBundle(Bundle bundle) {
        errorCode = bundle.getInt(KEY_ERROR_CODE);
        errorMsg = bundle.getString(KEY_ERROR_MSG);
    }
}
