package com.netease.ntunisdk.douyinshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.view.Alerter;
import com.netease.ntunisdk.modules.personalinfolist.HookManager;

import java.util.Locale;

public class MarketJumper {
    /**
     * Result of the one-time class lookup; read and written only from showDialog, which runs on
     * the UI thread.
     */
    private static boolean sHasAlter;
    /**
     * Ensures the class lookup happens only once per process.
     */
    private static boolean sHasCheckAlter;

    public static int getStringResId(Context ctx, String name) {
        // Returns 0 when no string has that name; getString(0) then throws, the outer catch logs
        // it, and no dialog appears.
        return ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
    }

    public static void onNoAppInstalledProcess(final Activity context, final String appName, final String packageName) {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    Context localizedContext = context;
                    // The empty default maps to null, so without LANGUAGE_CODE the activity's own
                    // context is used.
                    String language_ = LanguageUtil.languageMap(SdkMgr.getInst().getPropStr("LANGUAGE_CODE", ""));
                    if(!TextUtils.isEmpty(language_)) {
                        Locale applocale = LanguageUtil.createLocal(language_);
                        // Copies the configuration so the activity's own configuration is not
                        // changed by setLocale.
                        Configuration config = new Configuration(context.getResources().getConfiguration());
                        config.setLocale(applocale);
                        localizedContext = context.createConfigurationContext(config);
                    }

                    if(localizedContext != null) {
                        String message = null;
                        // For Arabic the message is loaded without the appName format argument;
                        // otherwise appName is substituted into it below.
                        if(LanguageUtil.isAr(localizedContext)) {
                            message = localizedContext.getString(MarketJumper.getStringResId(localizedContext, "ngshare_noapp_message"));
                        }

                        MarketJumper.showDialog(context, localizedContext.getString(MarketJumper.getStringResId(localizedContext, "ngshare_noapp_title"), appName),
                                message == null? localizedContext.getString(MarketJumper.getStringResId(localizedContext, "ngshare_noapp_message"), appName):message,
                                localizedContext.getString(MarketJumper.getStringResId(localizedContext, "ngshare_noapp_btn_download")),
                                localizedContext.getString(MarketJumper.getStringResId(localizedContext, "ngshare_noapp_btn_cancel"), appName),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            MarketJumper.toMarket(context, packageName);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }, new DialogInterface.OnClickListener() {
                            // The cancel button does nothing itself, so pressing it only closes
                            // the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                } catch (Exception e) {
                    UniSdkUtils.e("MarketJumper", e.getMessage());
                }

            }
        };
        context.runOnUiThread(runnable);
    }

    private static void toMarket(Context context, String packageName) {
        Intent intent = new Intent("android.intent.action.VIEW");
        // The target is the store's details page for packageName.
        intent.setData(Uri.parse("market://details?id=" + packageName));
        HookManager.startActivity(context, intent);
    }

    private static void showDialog(Activity context, String title, String message, String leftButtonText, String rightButtonText, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
        if(!sHasCheckAlter) {
            try {
                // If the class cannot be found, the exception is logged and sHasAlter stays false,
                // so AlertDialog is used.
                Class.forName("com.netease.ntunisdk.base.view.Alerter");
                sHasAlter = true;
            } catch (Exception e) {
                UniSdkUtils.e("MarketJumper", e.getMessage());
            }

            sHasCheckAlter = true;
        }

        if(sHasAlter) {
            Alerter alter = new Alerter(context);
            // The download text and listener go first, then the cancel text and listener.
            alter.showDialog(title, message, leftButtonText, listener1, rightButtonText, listener2, null);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Download is the positive button and cancel the neutral one.
            builder.setTitle(title).setMessage(message).setPositiveButton(leftButtonText, listener1).setNeutralButton(rightButtonText, listener2);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
