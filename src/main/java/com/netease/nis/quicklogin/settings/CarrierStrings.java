/*
 * Holds the provider text, agreement title and agreement link for each of three carrier groups,
 * mobile, unicom and telecom, as mutable static strings that other code can read or replace.
 */
package com.netease.nis.quicklogin.settings;

public class CarrierStrings {
    public static String mobileProviderText = "中国移动提供认证服务";
    public static String mobileProtocolName = "中国移动认证服务协议";
    public static String mobileProtocolUrl = "https://wap.cmpassport.com/resources/html/contract.html";

    public static String unicomProviderText = "中国联通提供认证服务";
    public static String unicomProtocolName = "中国联通认证服务协议";
    public static String unicomProtocolUrl = "https://msv6.wosms.cn/html/oauth/protocol2.html";

    public static String telecomProviderText = "天翼账号提供认证服务";
    public static String telecomProtocolName = "天翼账号服务协议与隐私政策";
    public static String telecomProtocolUrl = "https://e.189.cn/sdk/agreement/detail.do?hidetop=true";
}
