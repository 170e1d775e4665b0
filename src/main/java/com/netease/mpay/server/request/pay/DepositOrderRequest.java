/*
 * Creates a deposit order for a game and turns the reply into a DepositOrderResp that lists the
 * pay channels to offer. parseResponse reads the order id and price, then walks pay_methods. The
 * ecard entry only sets the balance. Each other entry becomes a PayChannel unless it is filtered
 * out, and a default pay method is chosen when the server names none.
 */
package com.netease.mpay.server.request.pay;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.PayChannels;
import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.DepositOrderResp;
import com.netease.mpay.server.response.OrderInit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepositOrderRequest extends ApiRequest2 {

    String token;
    String userId;
    String price;
    String payOrderId;
    int refer;
    Boolean screenOrientation;

    public DepositOrderRequest(String gameId, String userId, String token,
                               String price, int refer, String payOrderId, Boolean screenOrientation) {
        super(1, "/games/" + gameId + "/deposit/orders");
        this.userId = userId;
        this.token = token;
        this.price = price;
        this.refer = refer;
        this.payOrderId = payOrderId;
        this.screenOrientation = screenOrientation;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList ans = new ArrayList();
        ans.add(new NameValuePair("id", this.userId));
        ans.add(new NameValuePair("token", this.token));
        ans.add(new NameValuePair("price", this.price));
        ans.add(new NameValuePair("refer", "" + this.refer));
        // pay_order_id is left out entirely when payOrderId is null or empty, rather than sent
        // blank.
        if (!TextUtils.isEmpty(payOrderId)) {
            ans.add(new NameValuePair("pay_order_id", this.payOrderId));
        }
        // A three-state orientation code: null is sent as "0", true as "1" and false as "2".
        ans.add(new NameValuePair("screen_orientation", (null == screenOrientation ? "0" : (screenOrientation ? "1" : "2"))));

        return ans;
    }

    @Override
    protected DepositOrderResp parseResponse(Context context, JSONObject resp) throws JSONException {
        DepositOrderResp depositOrderResp = new DepositOrderResp();

        JSONObject order = getJSONObject(resp, "order");
        depositOrderResp.orderId = getString(order, "id");
        depositOrderResp.defaultPayMethod = optString(resp, "default_pay_method");
        // The order's own price is used when the reply has it; otherwise the price given to this
        // request is used. Every channel that is kept shares this value as its base price.
        String orderPrice = optString(order, "price", this.price);

        JSONArray pay_methods = getJSONArray(resp, "pay_methods");

        depositOrderResp.payChannels = new ArrayList<OrderInit.PayChannel>();
        if (pay_methods.length() > 0) {
            for (int n = 0; n < pay_methods.length(); ++n) {
                JSONObject pay_method = getJSONObject(pay_methods, n);
                OrderInit.PayChannel chl = new OrderInit.PayChannel();

                chl.key = getString(pay_method, "key");

                // The ecard entry never goes into payChannels; it only supplies ecardBalance,
                // which defaults to 0.
                if ("ecard".equals(chl.key)) {
                    depositOrderResp.ecardBalance = optInt(pay_method, "balance", 0);
                } else {
                    chl.enabled = getBoolean(pay_method, "enabled");
                    // 跳过当前不可用的支付渠道
                    if (!PayChannels.isChannelAvailable(context, chl.key) ||
                            (!chl.enabled && 3 == optInt(pay_method, "status"))) {
                        // A channel is dropped when PayChannels reports it unavailable in this
                        // context, or when it is disabled and its status is 3. A disabled channel
                        // with any other status is still listed, together with its reason.
                        continue;
                    }

                    chl.name = getString(pay_method, "name");
                    chl.description = getString(pay_method, "description");
                    chl.iconUrl = getString(pay_method, "icon_url");
                    chl.price = orderPrice;

                    // An enabled channel carries a discount price, which falls back to the order
                    // price, and a discount reason; a disabled channel carries only its reason.
                    if (chl.enabled) {
                        chl.discountPrice = optString(pay_method, "discount_price", orderPrice);
                        chl.discountReason = optString(pay_method, "discount_reason");
                    } else {
                        chl.reason = optString(pay_method, "reason");
                    }

                    // A missing tag_list leaves an empty tag list, and any entry that is not an
                    // object or has an empty key is skipped.
                    chl.tags = new ArrayList<OrderInit.ChannelTag>();
                    JSONArray tag_list = optJsonArray(pay_method, "tag_list");
                    if (tag_list != null) {
                        for (int m = 0; m < tag_list.length(); ++m) {
                            JSONObject tag = tag_list.optJSONObject(m);
                            if (tag != null) {
                                String key = optString(tag, "key", "");
                                if (!TextUtils.isEmpty(key)) {
                                    OrderInit.ChannelTag channelTag = new OrderInit.ChannelTag();
                                    channelTag.key = key;
                                    channelTag.imgUrl = optString(tag, "img_url", "");
                                    channelTag.desc = optString(tag, "desc", "");
                                    chl.tags.add(channelTag);
                                }
                            }
                        }
                    }

                    // select_amounts is read only for an enabled mobilecard channel.
                    if (chl.enabled && "mobilecard".equals(chl.key)) {
                        chl.selectAmounts = optString(pay_method, "select_amounts");
                    }

                    chl.guideDownloadText = optString(pay_method, "guide_download_text");
                    chl.guideDownloadUrl = optString(pay_method, "guide_download_url");
                    chl.forceDownload = optBoolean(pay_method, "force_download", false);

                    depositOrderResp.payChannels.add(chl);
                }
            }
        }

        // When no default is named, the key of the first channel kept is used. For example, with
        // ecard skipped and "alipay" kept first, the default becomes "alipay".
        if (TextUtils.isEmpty(depositOrderResp.defaultPayMethod) && depositOrderResp.payChannels.size() > 0) {
            depositOrderResp.defaultPayMethod = depositOrderResp.payChannels.get(0).key;
        }

        depositOrderResp.defaultShowSize = optInt(resp, "default_show_size");
        depositOrderResp.alipayAppId = optString(resp, "alipay_app_id");

        return depositOrderResp;
    }

}
