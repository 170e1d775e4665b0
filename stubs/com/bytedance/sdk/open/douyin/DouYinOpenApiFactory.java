/*
 * Stand-in for the DouYin open SDK (no registry serves it). The DouYin app answers an app's
 * request by starting the app's callback activity with the response in the intent's extras
 * (BaseResp.toBundle writes them, as the DouYin app would); handleIntent reads them back and
 * hands the response to the handler, or tells it the intent carries none. init gives the client
 * key that the requests carry.
 */
package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public class DouYinOpenApiFactory {
    private static volatile DouYinOpenConfig config;

    public static void init(DouYinOpenConfig openConfig) {
        config = openConfig;
    }

    public static DouYinOpenApi create(Activity activity) {
        DouYinOpenConfig c = config;
        return new DouYinOpenApiImpl(activity, c == null ? null : c.clientKey);
    }
}
