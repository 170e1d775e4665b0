/*
 * Maps payment channel identifiers to availability, grouping, labels and the activity target that
 * handles each one. isChannelAvailable checks at runtime for channels backed by third-party SDKs
 * and accepts a fixed list of others. getChannelActivity picks the screen for a channel, with
 * deposit variants for two card channels. All methods are static and keep no state.
 */
package com.netease.mpay;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.bridge.douyin.DouYinProxy;

public abstract class PayChannels
{
    /**
     * Null or unknown channels end as false, since TextUtils.equals matches null only with null.
     * Huabei shares the alipay SDK check, and tiktokpay_v2 depends only on DouYinProxy.isCloud().
     */
    public static boolean isChannelAvailable(Context context, String channel)
    {
        if (TextUtils.equals(channel, "alipay") || TextUtils.equals(channel, "huabei")) {
            return ThirdPartySupport.AlipaySupport.isAlipaySdkAvailable();
        }
        else if (TextUtils.equals(channel, "bankcard")) {
            return ThirdPartySupport.EpaySupport.isEpayAvailable();
        }
        else if (TextUtils.equals(channel, "yunshanfu")) {
            return ThirdPartySupport.EpaySupport.isUnionPayPresent();
        }
        else if (TextUtils.equals(channel, "douyinpay")) {
            return ThirdPartySupport.PaySupport.isDyPayPresent();
        }
        else if (TextUtils.equals(channel, "tiktokpay_v2")) {
            return DouYinProxy.getInst().isCloud();
        }
        // Channels in this list need no runtime check and are always reported available.
        return TextUtils.equals("epay", channel) ||
                TextUtils.equals("ecard", channel) ||
                TextUtils.equals("mobilecard", channel) ||
                TextUtils.equals("alipayqr", channel) ||
                TextUtils.equals("weixinpay", channel) ||
                TextUtils.equals("weixinpayqr", channel) ||
                TextUtils.equals("douyinpayqr", channel) ||
                TextUtils.equals("tenpay", channel);
    }

    public static boolean isQrChannel(String channel)
    {
        // These are the same three channels that getChannelActivity sends to the shared QR code
        // screen; null gives false.
        return "alipayqr".equals(channel)
                || "weixinpayqr".equals(channel)
                || "douyinpayqr".equals(channel);
    }

    public static boolean isDirectChannel(String channel)
    {
        // && binds tighter than ||, so alipay always qualifies, while epay qualifies only when
        // EpaySupport.isEpayPresent() returns true.
        return "alipay".equals(channel)
                || "epay".equals(channel) && ThirdPartySupport.EpaySupport.isEpayPresent();
    }

    public static boolean isAlipayFamily(String channel)
    {
        return "alipay".equals(channel) || "huabei".equals(channel);
    }

    public static String getChannelLabel(String channel)
    {
        // Only alipay and epay have labels; null and every other channel get an empty string.
        if (channel == null) {
            return "";
        }
        if (channel.equals("alipay")) {
            return "支付宝";
        }
        else if (channel.equals("epay")) {
            return "网易";
        }
        else {
            return "";
        }
    }

    public static ScanCodeLauncher.ActivityTarget getChannelActivity(String channel, boolean isDeposit)
    {
        // channel must be non-null, since a switch on a null String throws NullPointerException.
        // Unknown channels return null. isDeposit matters only for ecard and mobilecard: ("ecard",
        // true) gives EcardDepositActivity and ("ecard", false) gives EcardActivity.
        switch (channel)
        {
            case "alipay":
                return ScanCodeLauncher.ActivityTarget.AlipayActivity;
            case "epay":
                return ScanCodeLauncher.ActivityTarget.EpayActivity;
            case "weixinpay":
                return ScanCodeLauncher.ActivityTarget.WeixinPayActivity;
            case "tenpay":
                return ScanCodeLauncher.ActivityTarget.TenpayActivity;
            case "bankcard":
                return ScanCodeLauncher.ActivityTarget.BankCardPayActivity;
            case "ecard":
                return isDeposit ? ScanCodeLauncher.ActivityTarget.EcardDepositActivity : ScanCodeLauncher.ActivityTarget.EcardActivity;
            case "mobilecard":
                return isDeposit ? ScanCodeLauncher.ActivityTarget.McardDepositActivity : ScanCodeLauncher.ActivityTarget.McardActivity;
            case "yunshanfu":
                return ScanCodeLauncher.ActivityTarget.YunShanFuPayActivity;
            case "alipayqr":
            case "weixinpayqr":
            case "douyinpayqr":
                return ScanCodeLauncher.ActivityTarget.PayChannelQrCodeActivity;
            case "douyinpay":
                return ScanCodeLauncher.ActivityTarget.DouyinPayActivity;
            case "huabei":
                return ScanCodeLauncher.ActivityTarget.HuaBeiActivity;
            default:
                return null;
        }
    }
}
