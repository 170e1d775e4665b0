/*
 * Holds the four request values that GetPayConfigTask copies into its JSON body; each field
 * defaults to an empty string, so an unset field is sent empty.
 */
package com.netease.ntunisdk.h5payment.task.resp;

public class PayConfigArgs {
    public String loginChannel = "";
    public String platform = "";
    public String appChannel = "";
    public String sdkVersion = "";

    @Override
    public String toString() {
        return "PayConfigArgs{" +
                "loginChannel='" + loginChannel + '\'' +
                ", platform='" + platform + '\'' +
                ", appChannel='" + appChannel + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                '}';
    }
}
