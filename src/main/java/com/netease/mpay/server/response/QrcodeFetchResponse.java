/*
 * Bundles a code to show, its image address and poll interval with the create answer it carries.
 */
package com.netease.mpay.server.response;

/**
 * A QR login code to show: the code, the address its image comes from, and how often to poll it
 * (ms).
 */
public class QrcodeFetchResponse {
    public String code;
    public String imageUrl;
    public int pollInterval;
    public QrCodeCreateResponse createResponse;
}
