/*
 * Holds a QR code's status, its order's status and an sn.
 */
package com.netease.mpay.server.response;

public class QrcodeStatusResponse {
    public int qrcodeStatus;
    public int orderStatus;
    public String sn;
}
