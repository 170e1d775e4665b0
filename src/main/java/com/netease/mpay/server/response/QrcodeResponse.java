/*
 * Holds a QR code's icon, poll interval and the scanner's name.
 */
package com.netease.mpay.server.response;

public class QrcodeResponse {
    public String iconUrl;
    public int queryInterval;
    public String scannerName;
}
