/*
 * Requests tiktokpay_v2 payment parameters for an order. It combines the caller's user id, token
 * and package name with four values fetched from the DouYinProxy singleton: cloud risk info, the
 * OSDK package type, the game user id and the Douyin open id. The reply's pay_params object is
 * handed, unparsed, to TiktokPayResponse.
 */
package com.netease.mpay.server.request.pay;

import android.content.Context;

import com.netease.mpay.bridge.douyin.DouYinProxy;
import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.TiktokPayResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public class TiktokPayRequest extends ApiRequest2{
    String userId;
    String token;
    String packageName;

    public TiktokPayRequest(String gameId, String userId, String token, String orderId, String packageName) {
        super(0, "/games/" + gameId + "/orders/" + orderId + "/payments");
        this.userId = userId;
        this.token = token;
        this.packageName = packageName;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList ans = new ArrayList();
        ans.add(new NameValuePair("id", userId));
        ans.add(new NameValuePair("token", token));
        ans.add(new NameValuePair("package_name", packageName));
        ans.add(new NameValuePair("pay_method", "tiktokpay_v2"));
        // The DouYinProxy values are read when getParams runs, not at construction, so they
        // reflect the proxy's state when the request is built.
        ans.add(new NameValuePair("risk_info", DouYinProxy.getInst().getCloudRiskInfo()));
        ans.add(new NameValuePair("osdk_pkg_type", String.valueOf(DouYinProxy.getInst().getOsdkPkgType())));
        ans.add(new NameValuePair("aid", DouYinProxy.getInst().getGameUserId()));
        ans.add(new NameValuePair("tiktok_open_id", DouYinProxy.getInst().getDouyinOpenId()));
        return ans;
    }

    @Override
    protected TiktokPayResponse parseResponse(Context context, JSONObject resp) {
        // A missing pay_params does not raise an error here: optJSONObject yields null, and that
        // null is passed on to TiktokPayResponse.
        JSONObject data = resp.optJSONObject("pay_params");
        return new TiktokPayResponse(data);
    }
}
