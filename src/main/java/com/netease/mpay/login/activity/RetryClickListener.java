/*
 * Retry button for a failed QR confirm: starts a new QrCodeLoginTask on the same poller, using the
 * code stored in the callback.
 */
package com.netease.mpay.login.activity;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final QrCodeTaskCallback callback;

    RetryClickListener(QrCodeTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.dialog.confirmLogin(callback.token);
    }
}
