/* Stand-in for the DouYin open SDK (no registry serves it): the mini program that a shared video links to. */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

public class MicroAppInfo {
    private static final String KEY_APP_ID = "_douyin_params_micro_app_id";
    private static final String KEY_APP_TITLE = "_douyin_params_micro_app_title";
    private static final String KEY_APP_DESCRIPTION = "_douyin_params_micro_app_description";
    private static final String KEY_APP_URL = "_douyin_params_micro_app_url";

    private String appTitle;
    private String description;
    private String appId;
    private String appUrl;

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void toBundle(Bundle bundle) {
        bundle.putString(KEY_APP_ID, appId);
        bundle.putString(KEY_APP_TITLE, appTitle);
        bundle.putString(KEY_APP_DESCRIPTION, description);
        bundle.putString(KEY_APP_URL, appUrl);
    }
}
