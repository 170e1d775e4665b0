/*
 * Runs a QR code login. onCreate loads the stored user, decides whether back is allowed, and calls
 * fetchQrCode. fetchQrCode's QrCodeInfoTask yields an image shown in a QrCodeView and starts a
 * QrCodeDialog poller for that code. The poller runs QrCodeStatusTask repeatedly: status 1 swaps
 * in a QrStatusView marked scanned, and status 2 with a login code starts QrCodeLoginTask, handled
 * by QrCodeTaskCallback. contentView and qrDialog hold the one current view and poller, and
 * dismissDialogs closes both before any refresh, switch or close.
 */
package com.netease.mpay.login.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.R;
import com.netease.mpay.ResourceUtils;
import com.netease.mpay.intent.QrCodeParams;
import com.netease.mpay.runtime.SdkContext;
import com.netease.mpay.server.response.QrcodeFetchResponse;
import com.netease.mpay.server.response.QrcodeInfoResponse;
import com.netease.mpay.server.response.QrcodeLoginResponse;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.module.User;
import com.netease.mpay.task.QrCodeInfoTask;
import com.netease.mpay.task.QrCodeLoginTask;
import com.netease.mpay.task.QrCodeStatusTask;
import com.netease.mpay.task.core.BaseTask;
import com.netease.mpay.task.core.TaskCallback;
import com.netease.mpay.view.content.ContentView;
import com.netease.mpay.view.content.QrCodeView;
import com.netease.mpay.view.content.QrStatusView;
import com.netease.mpay.widget.BitmapUtils;
import com.netease.mpay.widget.Poller;

public class QrCodeLoginActivity extends BaseLoginFlowActivity {
    /**
     * Pixel sizes are read from dimension resources on the first fetch; a value of zero or less
     * means they are not loaded yet.
     */
    private int qrCodeSize;
    private int iconSize;
    private ContentView contentView;
    private Poller qrDialog;
    private StorageManager storage;
    private User userInfo;
    /**
     * False under forced login; otherwise true when there is no viewCallback or it reports
     * canGoBack.
     */
    private boolean allowBack;

    public QrCodeLoginActivity(FragmentActivity activity) {
        super(activity);
    }

    @Override
    protected QrCodeParams parseIntent(Intent intent) {
        return new QrCodeParams(intent);
    }

    @Override
    public boolean onBackPressed() {
        // Back is swallowed only while the QR image view is showing and back is not allowed. From
        // any other view, or with no view, viewCallback is told to finish and the base handling
        // runs.
        if (allowBack || !(contentView instanceof QrCodeView)) {
            if (((QrCodeParams) intentData).viewCallback != null) {
                ((QrCodeParams) intentData).viewCallback.onFinishAction();
            }
            return super.onBackPressed();
        } else {
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.storage = new StorageManager(activity, ((QrCodeParams) intentData).getGameId());
        this.userInfo = this.storage.getUserData().getUser();

        if(SdkContext.getInstance().isForcedLogin()){
            allowBack = false;
        } else {
            allowBack = ((QrCodeParams) intentData).viewCallback == null || ((QrCodeParams) intentData).viewCallback.canGoBack();
        }

        // A null fetch response asks the task for a brand-new code.
        fetchQrCode(null);
    }

    private final QrCodeView.Callback contentCallback = new QrCodeView.Callback() {
        @Override
        public void onSwitch() {
            dismissDialogs();
            reloadQrCode();
        }

        @Override
        public void onClose() {
            dismissDialogs();
            finishLoginFlow();
        }

        // Calls the superclass handler directly, so the allowBack check in onBackPressed is
        // bypassed, then asks viewCallback to refresh.
        @Override
        public void onBack() {
            QrCodeLoginActivity.super.onBackPressed();

            if (((QrCodeParams) intentData).viewCallback != null) {
                ((QrCodeParams) intentData).viewCallback.onRefresh();
            }
        }

        @Override
        public void onSaveImage(Bitmap qrCode) {
            BitmapUtils.save(qrCode);
        }
    };

    private final QrStatusView.Callback loginCallback = new QrStatusView.Callback() {
        @Override
        public void onRefresh() {
            // Clears the current status view and poller, then fetches a new code from scratch.
            dismissDialogs();
            fetchQrCode(null);
        }

        @Override
        public void onSwitch() {
            dismissDialogs();
            reloadQrCode();
        }

        @Override
        public void onClose() {
            dismissDialogs();
            finishLoginFlow();
        }

        @Override
        public boolean canRefresh() {
            return true;
        }
    };

    /**
     * Each reference is nulled after closing, so a second call does nothing and showStatus later
     * builds a fresh status view.
     */
    private void dismissDialogs() {
        if (qrDialog != null) {
            qrDialog.dismiss();
            qrDialog = null;
        }
        if(contentView != null){
            contentView.close();
            contentView = null;
        }
    }

    private void fetchQrCode(final QrcodeFetchResponse qrCodeFetchResponse) {
        if (qrCodeSize <= 0 || iconSize <= 0) {
            Resources res = activity.getResources();
            qrCodeSize = res.getDimensionPixelSize(R.dimen.netease_mpay__img_qr_code_size);
            iconSize = res.getDimensionPixelSize(R.dimen.netease_mpay__icon_qr_code_size);
        }

        new QrCodeInfoTask(activity, ((QrCodeParams) intentData).getGameId(), ((QrCodeParams) intentData).getUid(), qrCodeFetchResponse, qrCodeSize, iconSize, new TaskCallback() {
            public void handleQrCodeInfo(QrcodeInfoResponse qrcodeInfoResponse) {
                // A response without an image keeps its fetchResponse for the retry, whereas a
                // task error retries with null and so starts over.
                if (qrcodeInfoResponse.qrImage == null) {
                    showRetryDialog(ResourceUtils.getString(activity, R.string.netease_mpay__fetch_qrcode_fail), qrcodeInfoResponse.fetchResponse);
                } else {

                    // The last two flags tell the view whether back is allowed and whether a
                    // viewCallback exists.
                    contentView = new QrCodeView(activity, qrcodeInfoResponse, contentCallback, userInfo.displayInfo, allowBack, ((QrCodeParams) intentData).viewCallback != null, getViewOption(userInfo));
                    contentView.show();

                    // The poller takes the fetch response, whose pollInterval sets the polling
                    // period and whose code names the QR code being watched.
                    qrDialog = new QrCodeDialog(activity, qrcodeInfoResponse.fetchResponse);
                    qrDialog.start();
                }
            }

            @Override
            public void onSuccess(Object o) {
                handleQrCodeInfo((QrcodeInfoResponse) o);
            }

            @Override
            public void onTaskError(TaskCallback.ErrorCode error, String message) {
                showRetryDialog(message, null);
            }

            // Retry reruns fetchQrCode with the given response, and cancel ends the login flow.
            private void showRetryDialog(String message, final QrcodeFetchResponse retryResponse) {
                getDialogHelper().showConfirm(message, ResourceUtils.getString(activity, R.string.netease_mpay__retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fetchQrCode(retryResponse);
                    }
                }, ResourceUtils.getString(activity, R.string.netease_mpay__cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishLoginFlow();
                    }
                }, false);
            }
        }).execute();
    }



    /**
     * Polls the scan status of one QR code; scanState carries the last reported status into the
     * next request.
     */
    class QrCodeDialog extends Poller {
        QrcodeFetchResponse qrCodeInfo;
        String scanState = null;

        QrCodeDialog(Activity activity, QrcodeFetchResponse qrCodeInfo) {
            super(activity, qrCodeInfo.pollInterval);
            this.qrCodeInfo = qrCodeInfo;
        }

        QrCodeLoginActivity getOwner() {
            return QrCodeLoginActivity.this;
        }

        @Override
        public BaseTask createTask(TaskCallback callback) {
            // Each poll sends the code and the last status string, which is null on the first
            // poll.
            return new QrCodeStatusTask(activity, ((QrCodeParams) intentData).getGameId(), ((QrCodeParams) intentData).getUid(), qrCodeInfo.code, scanState, callback);
        }

        @Override
        public boolean onResult(Object o) {
            return handleScanStatus((QrcodeLoginResponse) o);
        }

        /**
         * Returns true only for status 2 with a non-empty login code, after starting the confirm
         * task; null responses, other statuses and a missing code return false.
         */
        public boolean handleScanStatus(QrcodeLoginResponse loginResponse) {
            if (loginResponse != null) {
                // The status is stored before the switch, so statuses that are not handled are
                // still sent back; for example, status 2 without a code stores "2".
                scanState = String.valueOf(loginResponse.status);

                switch (loginResponse.status) {
                    case 1:
                        //二维码待确认
                        showStatus(QrStatusView.Status.LOGIN_QR_CODE_SCANNED);
                        break;
                    case 2:
                        //二维码确认
                        if (loginResponse.loginInfo != null && !TextUtils.isEmpty(loginResponse.loginInfo.code)) {
                            confirmLogin(loginResponse.loginInfo.code);
                            return true;
                        }
                        break;
                }
            }

            return false;
        }

        private void showStatus(QrStatusView.Status status) {
            // An existing QrStatusView is reused, so repeated status 1 results only update it. Any
            // other view is closed and replaced.
            if(contentView == null || !(contentView instanceof QrStatusView)){
                if (contentView != null) {
                    contentView.close();
                }
                contentView = new QrStatusView(QrCodeLoginActivity.this.activity, loginCallback);
                contentView.show();
            }

            ((QrStatusView)contentView).setStatus(status);
        }

        @Override
        public void onTaskError(TaskCallback.ErrorCode error, String message) {
            // For an expired code the poller is dismissed before the expired status is shown; all
            // other errors go to the Poller's own handling.
            if (TaskCallback.ErrorCode.ERR_QR_CODE_EXPIRED == error) {
                dismiss();
                showStatus(QrStatusView.Status.QR_CODE_EXPIRED);
            } else {
                super.onTaskError(error, message);
            }
        }

        /**
         * Also called again with the same code when the user taps retry after a failed confirm.
         */
        void confirmLogin(String qrCode) {
            new QrCodeLoginTask(
                    QrCodeLoginActivity.this.activity,
                    ((QrCodeParams) intentData).getGameId(), ((QrCodeParams) intentData).getUid(), qrCode,
                    new QrCodeTaskCallback(this, qrCode)
            ).execute();
        }


        /**
         * Left empty, so dismissing the poller does not touch the view.
         */
        @Override
        public void onDismiss() {}
    }

    /**
     * Hooks matching the calls made on viewCallback here: canGoBack feeds allowBack,
     * onFinishAction runs before leaving, and onRefresh runs after onBack.
     */
    public interface QrCodeViewCallback {
        void onRefresh();

        void onFinishAction();

        boolean canGoBack();
    }
}
