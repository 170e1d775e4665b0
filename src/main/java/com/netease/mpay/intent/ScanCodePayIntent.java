/*
 * Data for the scan-code pay page: the flow's CommonData plus one RequestData. That is either a
 * scanned order (its id and fetched order) or a payment from another device (its scan info).
 */
package com.netease.mpay.intent;

import com.netease.mpay.server.response.LoginScanInfo;
import com.netease.mpay.server.response.PayOrderResponse;

/**
 * The scan-code pay page's data: a scanned order, or a payment on another device.
 */
public class ScanCodePayIntent extends IntentData {
    public final CommonData commonData;
    public final RequestData requestData;

    public ScanCodePayIntent(CommonData commonData, RequestData requestData) {
        this.commonData = commonData;
        this.requestData = requestData;
    }

    /**
     * Has no members, so a reader must test for the subclass to reach either case's fields.
     */
    public abstract static class RequestData {
    }

    public static class PayRequestData extends RequestData {
        public final String orderId;
        public final PayOrderResponse order;

        public PayRequestData(String orderId, PayOrderResponse order) {
            this.orderId = orderId;
            this.order = order;
        }
    }

    public static class LoginRequestData extends RequestData {
        public final LoginScanInfo scanInfo;

        public LoginRequestData(LoginScanInfo scanInfo) {
            this.scanInfo = scanInfo;
        }
    }
}
