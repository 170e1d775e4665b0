/*
 * QR-code login data. It rebuilds from an Intent the same way LoginParams does, and also keeps the
 * host's view callback.
 */
package com.netease.mpay.intent;

import android.content.Intent;

import com.netease.mpay.login.activity.QrCodeLoginActivity;

/**
 * The QR-code login page's data: a login page's, plus the hooks of the host that embeds it.
 */
public class QrCodeParams extends LoginParams {
    public QrCodeLoginActivity.QrCodeViewCallback viewCallback;

    public QrCodeParams(String gameId, String uid) {
        super(gameId, uid);
    }

    public QrCodeParams(Intent intent) {
        this(read(intent));
    }

    private QrCodeParams(IntentData kept) {
        // Kept data of another type counts as absent: the login fields come back empty and
        // viewCallback null, with no cast failure.
        super(kept instanceof LoginParams ? (LoginParams) kept : null);
        viewCallback = kept instanceof QrCodeParams ? ((QrCodeParams) kept).viewCallback : null;
    }
}
