/*
 * Holds a newly made QR login code and how to show and poll it, plus the account-system part in
 * ursQrInfo.
 */
package com.netease.mpay.server.response;

import org.json.JSONObject;

/**
 * A new QR login code (uuid) and how to show and poll it; queryInterval is in ms.
 */
public class QrCodeCreateResponse {
    public String uuid;
    public String iconUrl;
    public int queryInterval;
    public String scannerGuideText;
    public boolean embeddedIcon;
    /**
     * This field is final and created with the object, so it is never null, and parse refills it
     * in place.
     */
    public final UrsQrInfo ursQrInfo = new UrsQrInfo();

    /** The account-system side of the code, when the server sends one. */
    public static class UrsQrInfo {
        public String uuid;
        public String url;

        public void parse(JSONObject o) {
            // A null object sets both fields to null, and a missing key also gives null.
            uuid = o != null ? o.optString("uuid", null) : null;
            url = o != null ? o.optString("url", null) : null;
        }
    }
}
