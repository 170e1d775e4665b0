/*
 * Holds one field of the parsed pay config; toString prints it quoted for logs, so a null shows as
 * 'null'.
 */
package com.netease.ntunisdk.h5payment.task.resp;

/**
 * The pay config's answer: the address of the H5 cashier page to preload ("" when there is none).
 */
public class PayConfigResp {
    public String mH5CashierPreloadUrl;

    @Override
    public String toString() {
        return "PayConfigResp{" +
                "mH5CashierPreloadUrl='" + mH5CashierPreloadUrl + '\'' +
                '}';
    }
}
