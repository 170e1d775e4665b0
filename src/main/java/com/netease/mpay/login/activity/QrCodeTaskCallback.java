/*
 * Receives the result of QrCodeLoginTask for one confirmed code, reaching the activity only
 * through the poller's getOwner. Success finishes the flow with a LoginResult. An error shows a
 * confirm dialog whose retry resends the same code and whose return cancels the login.
 */
package com.netease.mpay.login.activity;

import com.netease.mpay.R;
import com.netease.mpay.ResourceUtils;
import com.netease.mpay.intent.LoginResult;
import com.netease.mpay.intent.QrCodeParams;
import com.netease.mpay.server.response.LoginSuccessResponse;
import com.netease.mpay.task.TaskCallbacks;
import com.netease.mpay.task.core.TaskCallback;

class QrCodeTaskCallback implements TaskCallbacks.ResultCallback {
    final QrCodeLoginActivity.QrCodeDialog dialog;
    /**
     * The login code from the confirmed scan, kept so a retry can resend it unchanged.
     */
    final String token;

    QrCodeTaskCallback(QrCodeLoginActivity.QrCodeDialog dialog, String token) {
        this.dialog = dialog;
        this.token = token;
    }

    @Override
    public void onSuccess(LoginSuccessResponse successResponse) {
        QrCodeLoginActivity owner = dialog.getOwner();
        ((QrCodeParams) owner.intentData).finishWithResult(owner.activity, new LoginResult(successResponse));
    }

    @Override
    public void onError(TaskCallback.ErrorCode error, String message) {
        QrCodeLoginActivity owner = dialog.getOwner();
        owner.getDialogHelper().showConfirm(message, ResourceUtils.getString(owner.activity, R.string.netease_mpay__retry), new RetryClickListener(this),
                ResourceUtils.getString(owner.activity, R.string.netease_mpay__return), new ReturnClickListener(this), false);

    }
}
