/* Stand-in for the DouYin open SDK (no registry serves it): the app's client key at the DouYin open platform. */
package com.bytedance.sdk.open.douyin;

public class DouYinOpenConfig {
    final String clientKey;

    public DouYinOpenConfig(String clientKey) {
        this.clientKey = clientKey;
    }
}
