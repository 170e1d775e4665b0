/* Stand-in for the DouYin open SDK (no registry serves it): a request to the DouYin app. */
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseReq {
}
