/*
 * Holds a scanned code's request id and whether the code asks for a login or a payment.
 */
package com.netease.mpay.server.response;

/**
 * What a scanned code asks for: a login on another device or a payment.
 */
public class LoginScanInfo {
    public enum Type {
        QRCODE_LOGIN, QRCODE_PAY
    }

    public Type type;
    public String requestId;
}
