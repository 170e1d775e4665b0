/*
 * Drives the scan-code activity from a parsed ScanCodeIntent. onCreate validates the request,
 * snapshots the current login record and shows a progress layout. dispatchRequest then routes by
 * request type: order requests go through PayOrderTask, while login or pay scans go through
 * QrCodeLoginTask and on to the login or pay activities. Those activities report back through
 * onActivityResult, which uses request codes 1 (login), 2 (scan pay) and 3 (order pay). Every exit
 * goes through finishAndCheckLogout, and most also go through finishWithResult, which passes an
 * integer code to the intent's finishListener.
 */
package com.netease.mpay.codescanner;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.BaseActivityPresenter;
import com.netease.mpay.R;
import com.netease.mpay.ScanCodeLauncher;
import com.netease.mpay.ThirdPartySupport;
import com.netease.mpay.User;
import com.netease.mpay.intent.ActivityResultData;
import com.netease.mpay.intent.IntentData;
import com.netease.mpay.intent.LoginResult;
import com.netease.mpay.intent.PayCancelResult;
import com.netease.mpay.intent.PayResult;
import com.netease.mpay.intent.ScanCodeErrorResult;
import com.netease.mpay.intent.ScanCodeIntent;
import com.netease.mpay.intent.ScanCodeLoginIntent;
import com.netease.mpay.intent.ScanCodePayIntent;
import com.netease.mpay.intent.ScanCodeRedirect;
import com.netease.mpay.login.LoginManager;
import com.netease.mpay.server.response.LoginScanInfo;
import com.netease.mpay.server.response.PayOrderResponse;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.module.AccountModule;
import com.netease.mpay.storage.module.AccountRecord;
import com.netease.mpay.task.core.TaskCallback;
import com.netease.mpay.task.QrCodeLoginTask;
import com.netease.mpay.task.pay.PayOrderTask;
import com.netease.mpay.widget.AlertDialogBuilder;

public class ScanCodePresenter extends BaseActivityPresenter {
    /**
     * Fields from requestId through loginRecord are set in onCreate and stay null if the request
     * check there fails.
     */
    private String requestId;
    private ScanCodeIntent.ScanRequest request;
    private Resources resources;
    private StorageManager storage;
    private AccountModule accountModule;
    /**
     * Login record read at creation time; finishAndCheckLogout compares the record at exit against
     * it.
     */
    private AccountRecord loginRecord;

    public ScanCodePresenter(FragmentActivity activity) {
        super(activity);
        ThirdPartySupport.applyLoginTheme(activity);
    }

    // Finishes the activity and reports a logout when the stored login account no longer matches the one seen at start
    private void finishAndCheckLogout() {
        activity.finish();
        if (storage == null) return;
        AccountRecord cur = storage.getAccountRecords().getByType("login");
        if (loginRecord == null || !loginRecord.isLoggedIn) {
            return;
        }
        if (cur != null && (cur.accessToken == null || cur.accessToken.equals(loginRecord.accessToken))) {
            return;
        }

        ((ScanCodeIntent) intentData).callback.onLogout(loginRecord.userId, false);
    }

    private void showLoadingView() {
        activity.setContentView(R.layout.netease_mpay__login_progress_dialog);
    }

    /**
     * Anything other than an order, login or pay scan request is handed to ScanCodeRedirect. Its
     * result arrives in onActivityResult, which ends with code 3.
     */
    private void dispatchRequest() {
        if (request instanceof ScanCodeIntent.OrderScanRequest) {
            ScanCodeIntent.OrderScanRequest orderScanRequest = (ScanCodeIntent.OrderScanRequest) request;
            handlePayRequest(orderScanRequest);
        } else if (request instanceof ScanCodeIntent.LoginScanRequest || request instanceof ScanCodeIntent.PayScanRequest) {
            QrCodeLoginTask task = new QrCodeLoginTask(activity, ((ScanCodeIntent) intentData).getAppId(), new TaskCallback() {
                @Override
                public void onSuccess(Object o) {
                    onResult((LoginScanInfo) o);
                }

                // A QRCODE_LOGIN result ends with code 5 when options forbid login. Otherwise the
                // presenter's requestId is copied into the info before launching login.
                public void onResult(LoginScanInfo loginScanInfo) {
                    switch (loginScanInfo.type) {
                        case QRCODE_LOGIN:
                            if (!((ScanCodeIntent) intentData).options.isAllowLogin()) {
                                finishWithResult(5);
                                return;
                            }
                            loginScanInfo.requestId = requestId;
                            startLoginScan(loginScanInfo);
                            break;

                        case QRCODE_PAY:
                            startPayScan(loginScanInfo);
                            break;
                    }
                }

                @Override
                public void onTaskError(TaskCallback.ErrorCode err, String message) {
                    showError(message);
                }
            });
            // bizData falls back to an empty string only when the request is neither scan type;
            // the outer branch already rules that out.
            String bizData = request instanceof ScanCodeIntent.LoginScanRequest ? ((ScanCodeIntent.LoginScanRequest) request).bizData :
                    request instanceof ScanCodeIntent.PayScanRequest ? ((ScanCodeIntent.PayScanRequest) request).bizData :
                    "";
            task.setParams(bizData, requestId);
            task.execute();
        } else {
            new ScanCodeRedirect().redirect(activity);
        }
    }

    @Override
    public boolean onBackPressed() {
        finishWithResult(3);
        return super.onBackPressed();
    }

    @Override
    public boolean onCancel() {
        finishWithResult(3);
        return super.onCancel();
    }

    @Override
    protected ScanCodeIntent parseIntent(Intent intent) {
        return new ScanCodeIntent(intent);
    }

    /**
     * The please-login dialog is shown only when both conditions hold. Its OK button ends with
     * code 4; otherwise the login activity is launched with request code 1.
     */
    private void startLoginScan(LoginScanInfo info) {
        if (ThirdPartySupport.isActivityRegistered(accountModule.scanConfig, info.requestId)
                && LoginManager.getInstance().needLogin()) {
            new AlertDialogBuilder(activity)
                    .show(resources.getString(R.string.netease_mpay__login_please_login_before_qrcode_scan),
                            resources.getString(R.string.netease_mpay__ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finishWithResult(4);
                                }
                            });
            return;
        }

        ScanCodeLoginIntent scanCodeLoginIntent = new ScanCodeLoginIntent(
                new IntentData.CommonData(((ScanCodeIntent) intentData).getAppId(),
                        "webLogin",
                        ((ScanCodeIntent) intentData).getSessionId()),
                ((ScanCodeIntent) intentData).loginConfig,
                info);
        ScanCodeLauncher.launch(activity, ScanCodeLauncher.ActivityTarget.ScanCodeLoginActivity,
                scanCodeLoginIntent, new ScanCodeLauncher.LaunchOptions(false), 1);
    }

    /**
     * Every error dialog closes with code 999 when OK is pressed.
     */
    private void showError(String err) {
        new AlertDialogBuilder(activity)
                .show(err, resources.getString(R.string.netease_mpay__ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishWithResult(999);
                            }
                        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestId = ((ScanCodeIntent)intentData).getRequestId();
        request = ((ScanCodeIntent)intentData).getRequest();
        if (request == null || ((ScanCodeIntent)intentData).getAppId() == null) {
            finishWithResult(999);
            return;
        }

        resources = activity.getResources();
        storage = new StorageManager(activity, ((ScanCodeIntent)intentData).getAppId());
        accountModule = storage.getModuleStorage().getAccountModule();
        loginRecord = storage.getAccountRecords().getByType("login");
        showLoadingView();
        dispatchRequest();
    }

    /**
     * On success, a record is looked up by orderId in a fresh StorageManager; this local
     * loginRecord is separate from the field. If no record is found or its token is empty, the pay
     * activity is launched with request code 3. Otherwise the flow goes straight to fetchOrder.
     */
    private void handlePayRequest(final ScanCodeIntent.OrderScanRequest orderScanRequest) {
        PayOrderTask task = new PayOrderTask(activity, ((ScanCodeIntent) intentData).getAppId(), orderScanRequest.orderId, orderScanRequest.extInfo, new TaskCallback() {
            @Override
            public void onSuccess(Object o) {
                onResult((PayOrderResponse) o);
            }

            public void onResult(PayOrderResponse response) {
                AccountRecord loginRecord = new StorageManager(activity, ((ScanCodeIntent) intentData).getAppId())
                        .getAccountRecords()
                        .findRecord(orderScanRequest.orderId);
                if (loginRecord == null || TextUtils.isEmpty(loginRecord.accessToken)) {
                    ScanCodePayIntent scanCodePayIntent = new ScanCodePayIntent(new IntentData.CommonData(((ScanCodeIntent) intentData).getAppId(),
                            "webPay",
                            ((ScanCodeIntent) intentData).getSessionId()),
                            new ScanCodePayIntent.PayRequestData(orderScanRequest.orderId, response));
                    ScanCodeLauncher.launch(activity, ScanCodeLauncher.ActivityTarget.ScanCodePayActivity, scanCodePayIntent, null, 3);
                } else {
                    fetchOrder(orderScanRequest.orderId, orderScanRequest.extInfo);
                }
            }

            @Override
            public void onTaskError(TaskCallback.ErrorCode err, String message) {
                showError(message);
            }
        });
        task.execute();
    }

    /**
     * When options allow fetching, the activity finishes and the inner callback receives the
     * order, extInfo and the current account's userId; finishListener is not called on that path.
     * Otherwise the result is code 2.
     */
    private void fetchOrder(final String orderId, final String extInfo) {
        ScanCodeIntent scanCodeIntent = ((ScanCodeIntent) intentData);
        if (scanCodeIntent.options != null && scanCodeIntent.options.canFetchOrder()) {
            finishAndCheckLogout();
            String userId = LoginManager.getInstance().getAccount().userId;
            ((ScanCodeIntent) intentData).options.getInnerOptionsCallback().onFetchOrder(orderId, extInfo, userId);
        } else {
            finishWithResult(2);
        }
    }

    /**
     * Options that forbid paying give code 6; otherwise the pay activity is launched with request
     * code 2.
     */
    private void startPayScan(LoginScanInfo info) {
        if (!((ScanCodeIntent) intentData).options.isAllowPay()) {
            finishWithResult(6);
            return;
        }

        ScanCodePayIntent scanCodePayIntent = new ScanCodePayIntent(
                new IntentData.CommonData(((ScanCodeIntent) intentData).getAppId(),
                        "webPay",
                        ((ScanCodeIntent) intentData).getSessionId()),
                new ScanCodePayIntent.LoginRequestData(info));
        ScanCodeLauncher.launch(activity, ScanCodeLauncher.ActivityTarget.ScanCodePayActivity, scanCodePayIntent, null, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ActivityResultData intentResult) {
        super.onActivityResult(requestCode, resultCode, data, intentResult);

        if (intentResult instanceof ScanCodeErrorResult) {
            ScanCodeErrorResult errorResult = (ScanCodeErrorResult) intentResult;
            if (!TextUtils.isEmpty(errorResult.errorMessage)) {
                showError(errorResult.errorMessage);
                return;
            }
        } else if (intentResult instanceof ScanCodeRedirect) {
            finishWithResult(3);
            return;
        }

        if (3 == requestCode && intentResult instanceof PayResult && ((ScanCodeIntent) intentData).finishListener != null) {
            if (request instanceof ScanCodeIntent.OrderScanRequest) {
                ScanCodeIntent.OrderScanRequest orderScanRequest = (ScanCodeIntent.OrderScanRequest) request;
                fetchOrder(orderScanRequest.orderId, orderScanRequest.extInfo);
                return;
            }
        }
        if (1 == requestCode && intentResult instanceof LoginResult) {
            handleLoginSuccess((LoginResult) intentResult);
        } else if (2 == requestCode && intentResult instanceof PayCancelResult) {
            finishWithResult(8);
        } else {
            finishWithResult(998);
        }
    }

    /**
     * The activity is finished, and any logout reported, before the listener receives the code.
     */
    private void finishWithResult(int code) {
        finishAndCheckLogout();
        if (((ScanCodeIntent) intentData).finishListener != null) {
            ((ScanCodeIntent) intentData).finishListener.onFinish(code);
        }
    }

    /**
     * When options allow login notification, the caller receives a User built from the result
     * through the inner callback instead of finishListener. Otherwise the result is code 1.
     */
    private void handleLoginSuccess(LoginResult loginResult) {
        ScanCodeIntent scanCodeIntent = (ScanCodeIntent) intentData;
        if (scanCodeIntent.options != null && scanCodeIntent.options.canNotifyLogin()) {
            finishAndCheckLogout();
            ((ScanCodeIntent) intentData).options.getInnerOptionsCallback().onLoginSuccess(new User(loginResult));
        } else {
            finishWithResult(1);
        }
    }
}
