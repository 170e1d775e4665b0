/* Stand-in for the DouYin open SDK (no registry serves it): a share's media (images or videos). */
package com.bytedance.sdk.open.aweme.base;

public class MediaContent {
    public MediaObject mMediaObject;
}
