/*
 * Return button for a failed QR confirm: finds the activity through the callback's poller, lets
 * viewCallback finish its action if one is set, then ends the flow with a CancelResult.
 */
package com.netease.mpay.login.activity;

import android.content.DialogInterface;

import com.netease.mpay.intent.CancelResult;
import com.netease.mpay.intent.QrCodeParams;

class ReturnClickListener implements DialogInterface.OnClickListener {
    final QrCodeTaskCallback callback;

    ReturnClickListener(QrCodeTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        QrCodeLoginActivity owner = callback.dialog.getOwner();
        //取消登陆
        if (((QrCodeParams) owner.intentData).viewCallback != null) {
            ((QrCodeParams) owner.intentData).viewCallback.onFinishAction();
        }
        ((QrCodeParams) owner.intentData).finishWithResult(owner.activity, new CancelResult());
    }
}
