/* Stand-in for the DouYin open SDK (no registry serves it): a share's text parameters. */
package com.bytedance.sdk.open.aweme.base;

public class ShareParam {
    public TitleObject titleObject;
}
