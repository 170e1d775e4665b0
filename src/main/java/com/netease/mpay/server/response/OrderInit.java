/*
 * Describes the pay channels offered for an order, each with its state, display text, prices as
 * text, tags and an optional download guide.
 */
package com.netease.mpay.server.response;

import java.util.ArrayList;

public class OrderInit {
    public static class PayChannel {
        public String key;
        public boolean enabled;
        public String name;
        public String description;
        public String iconUrl;
        public String price;
        public String discountPrice;
        public String discountReason;
        public String reason;
        /**
         * The items are ChannelTag, each holding an image address and a description under a key.
         */
        public ArrayList<ChannelTag> tags;
        public String selectAmounts;
        public String guideDownloadText;
        public String guideDownloadUrl;
        public boolean forceDownload;
    }

    public static class ChannelTag {
        public String key;
        public String imgUrl;
        public String desc;
    }
}
