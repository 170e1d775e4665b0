/*
 * Base presenter for login-flow pages; their intent data is expected to be LoginParams. Back ends
 * the flow with a cancel. reloadQrCode hands the page over to the QR-code login page. A
 * DialogHelper, made on first use, shows the flow's confirm dialogs.
 */
package com.netease.mpay.login.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.BaseActivityPresenter;
import com.netease.mpay.ScanCodeLauncher;
import com.netease.mpay.intent.CancelResult;
import com.netease.mpay.intent.IntentData;
import com.netease.mpay.intent.LoginParams;
import com.netease.mpay.intent.QrCodeParams;
import com.netease.mpay.storage.module.User;

/**
 * A page of the login flow. Back or closing ends the flow with a CancelResult; the flow can move
 * on to the QR-code login page, which then answers the flow's caller.
 */
public abstract class BaseLoginFlowActivity extends BaseActivityPresenter {
    private DialogHelper dialogHelper;

    public BaseLoginFlowActivity(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public boolean onBackPressed() {
        // Back cancels the whole flow, whatever page of it is showing.
        finishLoginFlow();
        return true;
    }

    /** Opens the QR-code login page (a new code) in place of this page. */
    protected void reloadQrCode() {
        LoginParams params = (LoginParams) intentData;
        // QrCodeParams are reused as they are, keeping viewCallback and the other fields. Plain
        // LoginParams become new QrCodeParams with only the game id and uid, so caller, guest-bind
        // data and web args are dropped.
        IntentData next = params instanceof QrCodeParams ? params : new QrCodeParams(params.getGameId(), params.getUid());
        Intent intent = ScanCodeLauncher.intentFor(activity, ScanCodeLauncher.ActivityTarget.QrCodeLoginActivity, next, null);
        // FLAG_ACTIVITY_FORWARD_RESULT passes this page's result target on to the QR page. After
        // this page finishes, the QR page answers whoever started it.
        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        activity.finish();
    }

    /** Ends the flow without a login. */
    protected void finishLoginFlow() {
        ((LoginParams) intentData).finishWithResult(activity, new CancelResult());
    }

    DialogHelper getDialogHelper() {
        // Made on first use and reused for the rest of the page's life.
        if (dialogHelper == null) {
            dialogHelper = new DialogHelper();
        }
        return dialogHelper;
    }

    /** Whether the page offers to switch away from the user it shows (one has logged in here). */
    protected boolean getViewOption(User user) {
        // True only for a non-null user with a non-empty displayInfo.
        return user != null && !TextUtils.isEmpty(user.displayInfo);
    }

    /** The flow's questions to the user. */
    class DialogHelper {
        AlertDialog showConfirm(String message, String positive, DialogInterface.OnClickListener onPositive,
                                String negative, DialogInterface.OnClickListener onNegative, boolean cancelable) {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(positive, onPositive)
                    .setNegativeButton(negative, onNegative)
                    .setCancelable(cancelable)
                    .create();
            // Shown before it is returned, so callers can keep the dialog and dismiss it later.
            dialog.show();
            return dialog;
        }
    }
}
