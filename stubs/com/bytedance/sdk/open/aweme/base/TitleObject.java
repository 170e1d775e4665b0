/* Stand-in for the DouYin open SDK (no registry serves it): a share's title. */
package com.bytedance.sdk.open.aweme.base;

public class TitleObject {
    public String title;
}
