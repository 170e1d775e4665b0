/* Stand-in for the DouYin open SDK (no registry serves it): the app's API to the DouYin app. */
package com.bytedance.sdk.open.douyin.api;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;

public interface DouYinOpenApi {
    /** Reads the DouYin app's response from the intent; false when it carries none. */
    boolean handleIntent(Intent intent, IApiEventHandler handler);
}
