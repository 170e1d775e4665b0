/*
 * Presenter for logins handed to another app. On a first start it registers a receiver for the
 * subclass's broadcast action, then launches the other app. When that app returns through a link,
 * a second instance turns the link into a broadcast and closes at once, and the waiting instance
 * receives it. onAuthResult maps the answer to a server login, a cancel or an error. onDestroy
 * unregisters the receiver. Subclasses supply the launch, the login request, the action name and
 * the report tag.
 */
package com.netease.mpay.login.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.BaseActivityPresenter;
import com.netease.mpay.auth.AuthResultBroadcaster;
import com.netease.mpay.intent.CancelResult;
import com.netease.mpay.intent.IntentData;
import com.netease.mpay.intent.LoginParams;
import com.netease.mpay.intent.LoginResult;
import com.netease.mpay.server.response.LoginSuccessResponse;
import com.netease.mpay.task.TaskCallbacks;
import com.netease.mpay.task.core.TaskCallback;
import com.netease.mpay.widget.StatusReporter;

/**
 * A login through another app. The page opens the other app (tryStartUlink) and waits for its
 * answer on the page's broadcast action; the other app answers through a link into the game,
 * which opens this page again with the link: that page passes the answer on (code 0 with the
 * link's "code", else 1) and closes. A code becomes a login (requestLogin); a cancel ends the page
 * with a CancelResult; a failure goes to onError.
 */
public abstract class BaseLoginActivity extends BaseActivityPresenter {
    /**
     * Set only on the waiting instance, from onCreate until onDestroy.
     */
    private BroadcastReceiver receiver;

    public BaseLoginActivity(FragmentActivity activity) {
        super(activity);
    }

    @Override
    protected IntentData parseIntent(Intent intent) {
        return new LoginParams(intent);
    }

    public abstract boolean tryStartUlink();

    public abstract void requestLogin(String code, TaskCallbacks.ResultCallback callback);

    protected abstract void onError(String message);

    public abstract String getBroadcastAction();

    public abstract String getTaskType();

    protected void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A link in the intent marks the returning instance, which must neither register nor
        // launch again.
        Uri answer = activity.getIntent().getData();
        if (answer != null) {
            String code = answer.getQueryParameter("code");
            // An empty or missing code sends code 1 (failure); otherwise it sends 0 with the code.
            // For example, a link ending "?code=abc" sends 0 and "abc".
            new AuthResultBroadcaster(TextUtils.isEmpty(code) ? 1 : 0, code).send(activity, getBroadcastAction());
            activity.finish();
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a code extra counts as a failure (1).
                onAuthResult(intent.getIntExtra(AuthResultBroadcaster.EXTRA_CODE, 1),
                        intent.getStringExtra(AuthResultBroadcaster.EXTRA_MESSAGE));
            }
        };
        IntentFilter filter = new IntentFilter(getBroadcastAction());
        // From API 33, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from within the
        // app; older versions take no flag.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
        // The receiver is registered first, so it is listening before the other app starts. A
        // failed launch reports onError with no message.
        if (!tryStartUlink()) {
            onError(null);
        }
    }

    private void onAuthResult(int code, String message) {
        // Code 0 means the message is the code to exchange for a login.
        if (code == 0) {
            requestLogin(message, new TaskCallbacks.ResultCallback() {
                @Override
                public void onSuccess(LoginSuccessResponse response) {
                    StatusReporter.getInstance().reportResult(activity, getTaskType(), "success");
                    ((LoginParams) intentData).finishWithResult(activity, new LoginResult(response));
                }

                @Override
                public void onError(TaskCallback.ErrorCode error, String reason) {
                    StatusReporter.getInstance().reportResult(activity, getTaskType(), "fail");
                    BaseLoginActivity.this.onError(reason);
                }
            });
        } else if (code == 2) {
            // Code 2 is a cancel: the page ends with a CancelResult, which gives RESULT_CANCELED.
            StatusReporter.getInstance().reportResult(activity, getTaskType(), "cancel");
            ((LoginParams) intentData).finishWithResult(activity, new CancelResult());
        } else {
            // Any other code, 1 included, is a failure, and its message goes to onError.
            StatusReporter.getInstance().reportResult(activity, getTaskType(), "fail");
            onError(message);
        }
    }

    @Override
    public void onDestroy() {
        // The returning instance never registered, so its receiver is null and nothing is
        // unregistered.
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
