/*
 * Runs as an activity presenter that checks whether the app may write to a given content Uri and,
 * when the platform demands user consent, launches the consent prompt and reports its outcome.
 * onCreate probes first with canWriteUri; if consent is needed, the prompt's result comes back
 * through onActivityResult, which probes again without prompting. Paths with a callback end in
 * finishWithResult, which finishes the activity and passes the boolean on.
 */
package com.netease.mpay;

import android.app.RecoverableSecurityException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.intent.ActivityResultData;
import com.netease.mpay.intent.GuestRecoverData;
import com.netease.mpay.widget.StatusReporter;

public class GuestRecoverHandler extends BaseActivityPresenter {
    public GuestRecoverHandler(FragmentActivity activity) {
        super(activity);

        ThirdPartySupport.applyLoginTheme(activity);
    }

    @Override
    protected GuestRecoverData parseIntent(Intent intent) {
        return new GuestRecoverData(intent);
    }

    public interface ResultCallback {
        void onResult(boolean isGranted);
    }

    /**
     * Status-report key, plus the two values reported after the consent prompt returns.
     */
    private final String mGuestKey = "guest_recover";
    private final String mAgreeValue = "agree";
    private final String mRefuseValue = "refuse";
    private static final int REQ_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThirdPartySupport.setOrientationSafely(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        GuestRecoverData extData = (GuestRecoverData) intentData;
        // With no callback there is no one to answer, so the activity ends without reporting
        // anything.
        if(extData.callback == null) {
            this.activity.finish();
            return;
        }

        if(extData.uri == null) {
            finishWithResult(false);
            return;
        }

        // A false result means the system consent prompt was started, and the outcome is handled in
        // onActivityResult; if the prompt failed to start, the activity already finished with false.
        if(canWriteUri(extData.uri, true)) {
            finishWithResult(true);
            return;
        }
    }

    /**
     * Opens the Uri for writing and closes it at once. A RecoverableSecurityException means access
     * can be granted after consent: with isSupport true its action is launched for result and a
     * shown event is reported, and false is returned. Any other exception is caught and the method
     * still returns true.
     */
    private boolean canWriteUri(Uri uri, boolean isSupport) {
        try {
            ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "w", null);
            if(pfd != null) {
                pfd.close();
            }
        } catch (RecoverableSecurityException e) {
            Logger2.logThrowable(e);
            if(isSupport) {
                try{
                    IntentSender intentSender = e.getUserAction().getActionIntent().getIntentSender();
                    activity.startIntentSenderForResult(intentSender, REQ_CODE, null, 0, 0, 0);

                    StatusReporter.getInstance().reportShown(activity, mGuestKey);
                }
                catch (IntentSender.SendIntentException ise){
                    Logger2.logThrowable(ise);
                    finishWithResult(false);
                }
            }

            return false;
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * The activity is finished before the callback runs; the callback fires only when intent data
     * and a callback both exist.
     */
    private void finishWithResult(boolean result) {
        activity.finish();
        if(intentData != null) {
            GuestRecoverData extData = (GuestRecoverData) intentData;
            if(extData.callback != null) {
                extData.callback.onResult(result);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ActivityResultData extData) {
        super.onActivityResult(requestCode, resultCode, data, extData);
        if(REQ_CODE == requestCode) {
            GuestRecoverData intentExtData = (GuestRecoverData) intentData;
            // isSupport is false here so a second refusal cannot relaunch the prompt; writable
            // afterwards reports agree and true, otherwise refuse and false.
            final boolean isSuccess = canWriteUri(intentExtData.uri, false);
            String resultKey = isSuccess ? mAgreeValue : mRefuseValue;
            StatusReporter.getInstance().reportResult(activity, mGuestKey, resultKey);
            finishWithResult(isSuccess);
        }
    }
}
