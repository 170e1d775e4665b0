/* Stand-in for the DouYin open SDK (no registry serves it): the app's API to the DouYin app. */
package com.bytedance.sdk.open.douyin.api;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.share.Share;

public interface DouYinOpenApi {
    /** Reads the DouYin app's response from the intent; false when it carries none. */
    boolean handleIntent(Intent intent, IApiEventHandler handler);

    /** Whether an installed DouYin app takes share requests. */
    boolean isAppSupportShare();

    /** Hands the request to the DouYin app; false when no installed one takes it. */
    boolean share(Share.Request request);

    /** Asks the DouYin app for the user's consent; false when no installed one takes it. */
    boolean authorize(Authorization.Request request);
}
