/*
 * Stand-in for the DouYin open SDK (no registry serves it). The DouYin app answers an app's
 * request by starting the app's callback activity with the response in the intent's extras
 * (BaseResp.toBundle writes them, as the DouYin app would); handleIntent reads them back and
 * hands the response to the handler, or tells it the intent carries none.
 */
package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public class DouYinOpenApiFactory {
    public static DouYinOpenApi create(Activity activity) {
        return new DouYinOpenApiImpl();
    }
}
