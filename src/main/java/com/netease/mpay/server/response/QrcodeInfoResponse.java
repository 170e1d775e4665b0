/*
 * Pairs the fetched code with its Bitmap image so a caller gets both together.
 */
package com.netease.mpay.server.response;

import android.graphics.Bitmap;

/**
 * A QR login code with its image (null when the image could not be had).
 */
public class QrcodeInfoResponse {
    public Bitmap qrImage;
    public QrcodeFetchResponse fetchResponse;
}
