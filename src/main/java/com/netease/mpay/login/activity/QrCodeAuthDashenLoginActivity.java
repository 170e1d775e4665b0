/*
 * Tries to hand login off to another app through an ACTION_VIEW link. tryStartUlink needs a
 * non-empty jf game id and a non-empty stored ursPid, builds the intent, and starts it only if
 * some installed activity resolves it. Every failure path logs and returns false instead of
 * throwing. requestLogin later turns a state code into a login through DashenLoginTask. onError
 * shows a toast and finishes with a CancelResult. The broadcast action and task type are fixed
 * values.
 */
package com.netease.mpay.login.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.R;
import com.netease.mpay.intent.CancelResult;
import com.netease.mpay.intent.LoginParams;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.module.User;
import com.netease.mpay.task.DashenLoginTask;
import com.netease.mpay.task.TaskCallbacks;
import com.netease.mpay.widget.StatusReporter;
import com.netease.mpay.deeplink.DeeplinkHelper;
import com.netease.mpay.AppPackageUtils;
import com.netease.mpay.Logger2;
import com.netease.ntunisdk.modules.personalinfolist.HookManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 大神二维码ulink快速登录activity
 */
public class QrCodeAuthDashenLoginActivity extends BaseLoginActivity {
    public QrCodeAuthDashenLoginActivity(FragmentActivity activity) {
        super(activity);
    }


    @Override
    public boolean tryStartUlink() {
        String jfGameId = DeeplinkHelper.getJfGameId((Context) activity);
        if (TextUtils.isEmpty(jfGameId)) {
            Logger2.d("QrCodeAuthDashenLoginActivity : jfGameId is empty");
            return false;
        }
        String ursPid = getUrsPid();
        if (TextUtils.isEmpty(ursPid)) {
            Logger2.d("QrCodeAuthDashenLoginActivity : ursPid is empty");
            return false;
        }
        // Any exception from building or starting the intent, including
        // UnsupportedEncodingException from the encoders, is logged and reported as false.
        try {
            Intent ulinkIntent = createUlinkIntent(jfGameId, ursPid);
            // resolveActivity returns null when no handler matches, and checking first avoids
            // startActivity throwing ActivityNotFoundException.
            if (activity.getPackageManager().resolveActivity(ulinkIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                Logger2.d("QrCodeAuthDashenLoginActivity : no activity to handle ulink");
                return false;
            } else {
                HookManager.startActivity((Context) activity, ulinkIntent);
                return true;
            }
        } catch (Exception e) {
            Logger2.exception(e);
            return false;
        }
    }

    private Intent createUlinkIntent(String jfGameId, String ursPid) throws UnsupportedEncodingException {
        String callback = "neteasempay" + jfGameId + "://login/qrcode_auth";
        String ursPidStr = URLEncoder.encode(ursPid, "UTF-8");
        // The nonce is the current wall-clock time in milliseconds, so each link built differs.
        String ts = String.valueOf(System.currentTimeMillis());
        String appSign = AppPackageUtils.getSignatureHash(activity, activity.getPackageName());
        // ursPid and the callback are encoded as query values of the inner URL. That whole URL is
        // then encoded again as the url parameter of the outer link, so its own & and = do not
        // split the outer query.
        String url = "https://activity.example/game/?" +
                "p=" + ursPidStr + "&nonce=" + ts + "&sign=" + appSign + "&callback=" + URLEncoder.encode(callback, "UTF-8");
        String ulink = "https://links.example/ulinks/?action=openUrl&url=" + URLEncoder.encode(url, "UTF-8");
        Logger2.d("QrCodeAuthDashenLoginActivity ulink: " + ulink);
        //通过ulink打开h5页面
        Intent ulinkIntent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is needed when the intent is started from a non-Activity Context.
        ulinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ulinkIntent.setData(Uri.parse(ulink));
        return ulinkIntent;
    }

    /**
     * Reads the stored user for the launch game id on each call; an empty ursPid makes
     * tryStartUlink give up.
     */
    private String getUrsPid() {
        StorageManager storage = new StorageManager(activity, ((LoginParams) intentData).getGameId());
        User user = storage.getUserData().getUser();
        return user.ursPid;
    }

    @Override
    public void requestLogin(String stateCode, TaskCallbacks.ResultCallback callback) {
        // The game id and uid come from the launch parameters; the task's result goes straight to
        // the caller's callback.
        new DashenLoginTask(activity, ((LoginParams) intentData).getGameId(), ((LoginParams) intentData).getUid(), stateCode, callback).execute();
    }

    @Override
    protected void onError(String message) {
        Logger2.d("QrCodeAuthDashenLoginActivity : onError - " + message);
        // An empty message falls back to the localized login-failed string before the flow is
        // cancelled.
        toast(TextUtils.isEmpty(message) ? activity.getString(R.string.netease_mpay__login_failed) : message);
        ((LoginParams) intentData).finishWithResult(activity, new CancelResult());
    }

    @Override
    public String getBroadcastAction() {
        return "com.netease.mpay.auth.QrCodeAuthDashenBroadCast";
    }

    @Override
    public String getTaskType() {
        return StatusReporter.TaskType.DASHEN_QR;
    }
}
