package com.netease.mpay;

/**
 * The module's pages.
 */
public abstract class ScanCodeLauncher {
    public enum ActivityTarget {
        AlipayActivity, EpayActivity, WeixinPayActivity, TenpayActivity, BankCardPayActivity,
        EcardActivity, EcardDepositActivity, McardActivity, McardDepositActivity, YunShanFuPayActivity,
        PayChannelQrCodeActivity, DouyinPayActivity, HuaBeiActivity, ScanCodeLoginActivity,
        ScanCodePayActivity
    }
}
