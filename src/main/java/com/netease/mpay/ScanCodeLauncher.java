/*
 * Maps page targets to intents and back. intentFor picks the host activity from the skin option,
 * stores the target's enum name as an extra and lets IntentData add its fields. The host activity
 * then calls createPresenter, which reads the target back through of and builds that page's
 * presenter. onPresenterCreated and onPresenterResumed report each showing to StatusReporter. For
 * example, ScanCodeActivity with skinned LaunchOptions opens MpayPluginActivity with the extra
 * "ScanCodeActivity", and createPresenter then returns a ScanCodePresenter.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.codescanner.ScanCodePresenter;
import com.netease.mpay.intent.IntentData;
import com.netease.mpay.login.activity.GuestBindActivity;
import com.netease.mpay.login.activity.QrCodeAuthDashenLoginActivity;
import com.netease.mpay.login.activity.QrCodeLoginActivity;
import com.netease.mpay.login.activity.RegisterWebActivity;
import com.netease.mpay.widget.StatusReporter;

/**
 * The module's pages. Every page runs in the module's page activity (MpayActivity, or
 * MpayPluginActivity with the plug-in skin); the intent names the page, and the page's presenter
 * is made here.
 */
public abstract class ScanCodeLauncher {
    /**
     * The extra holds the target's enum name, and of reads it back with valueOf, so renaming a
     * constant makes intents that carry the old name fail to resolve.
     */
    private static final String EXTRA_TARGET = "mpay_activity_target";

    public enum ActivityTarget {
        AlipayActivity, EpayActivity, WeixinPayActivity, TenpayActivity, BankCardPayActivity,
        EcardActivity, EcardDepositActivity, McardActivity, McardDepositActivity, YunShanFuPayActivity,
        PayChannelQrCodeActivity, DouyinPayActivity, HuaBeiActivity, ScanCodeLoginActivity,
        ScanCodePayActivity, GuestRecoverActivity, ScanCodeActivity, QrCodeLoginActivity, GuestBindActivity,
        QrCodeAuthDashenLoginActivity, RegisterWebActivity;

        /**
         * The presenter of the page that the activity's intent names; null for a page whose
         * presenter this module lacks. The other app's answer to a quick login by link
         * (neteasempay&lt;game&gt;://login/qrcode_auth) opens the quick-login page.
         */
        public static BaseActivityPresenter createPresenter(FragmentActivity activity) {
            ActivityTarget target = of(activity.getIntent());
            // With no target extra and no matching link, the activity gets no presenter.
            if (target == null) {
                return null;
            }
            switch (target) {
                case GuestRecoverActivity:
                    return new GuestRecoverHandler(activity);
                case ScanCodeActivity:
                    return new ScanCodePresenter(activity);
                // Each case label is the enum constant, while the new expression names the
                // imported class of the same name.
                case QrCodeLoginActivity:
                    return new QrCodeLoginActivity(activity);
                case GuestBindActivity:
                    return new GuestBindActivity(activity);
                case QrCodeAuthDashenLoginActivity:
                    return new QrCodeAuthDashenLoginActivity(activity);
                case RegisterWebActivity:
                    return new RegisterWebActivity(activity);
                default:
                    return null;
            }
        }

        /** A page opened: its status event. */
        public static void onPresenterCreated(BaseActivityPresenter presenter) {
            // String.valueOf makes a missing target report as "null" instead of throwing.
            StatusReporter.getInstance().reportShown(presenter.activity, String.valueOf(of(presenter.activity.getIntent())));
        }

        /** A page came back to the front after another one: shown again. */
        public static void onPresenterResumed(BaseActivityPresenter presenter, boolean afterPause) {
            // A resume with afterPause false is not reported, since the page's creation already
            // was.
            if (afterPause) {
                onPresenterCreated(presenter);
            }
        }

        private static ActivityTarget of(Intent intent) {
            String name = intent == null ? null : intent.getStringExtra(EXTRA_TARGET);
            if (name != null) {
                // valueOf throws IllegalArgumentException for a name that matches no constant.
                return valueOf(name);
            }
            Uri data = intent == null ? null : intent.getData();
            // Only the host and the path are checked, so a link of any scheme with host "login"
            // and path "/qrcode_auth" opens that page.
            if (data != null && "login".equals(data.getHost()) && "/qrcode_auth".equals(data.getPath())) {
                return QrCodeAuthDashenLoginActivity;
            }
            return null;
        }
    }

    /** How a page opens. */
    public static class LaunchOptions {
        /** The page takes the plug-in skin (it runs on the plug-in proxy). */
        public final boolean skinned;

        public LaunchOptions(boolean skinned) {
            this.skinned = skinned;
        }
    }

    /** The intent that opens a page with its data. */
    public static Intent intentFor(Context context, ActivityTarget target, IntentData data, LaunchOptions options) {
        // Null options, or options with skinned false, choose MpayActivity.
        Intent intent = new Intent(context, options != null && options.skinned ? MpayPluginActivity.class : MpayActivity.class)
                .putExtra(EXTRA_TARGET, target.name());
        // The intent that writeTo returns is the one used.
        return data != null ? data.writeTo(intent) : intent;
    }

    /** Opens a page whose result comes back to the activity with requestCode. */
    public static void launch(Activity activity, ActivityTarget target, IntentData data, LaunchOptions options, int requestCode) {
        // The page's result comes back to this activity's onActivityResult with the same
        // requestCode.
        activity.startActivityForResult(intentFor(activity, target, data, options), requestCode);
    }
}
