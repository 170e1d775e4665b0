/*
 * Shows a localized prompt when a needed app is missing and, if the user confirms, opens that
 * app's market page. onNoAppInstalledProcess moves to the UI thread, picks a locale from the
 * LANGUAGE_CODE property through LanguageUtil, and loads strings by resource name. It then calls
 * showDialog, which caches in two static flags whether Alerter can be loaded and falls back to a
 * plain AlertDialog.
 */
package com.netease.ntsharesdk;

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

import java.util.Locale;

public class MarketJumper {

    /**
     * Result of the Alerter probe; it is only meaningful once sHasCheckAlter is true.
     */
    private static boolean sHasAlter = false;
    private static boolean sHasCheckAlter = false;

    /**
     * A missing name gives id 0, so the later getString call throws and the catch in the runnable
     * skips the dialog.
     */
    public static int getStringResId(Context context, String key) {
        return context.getResources().getIdentifier(key, "string", context.getPackageName());
    }

    public static void onNoAppInstalledProcess(final Activity context, final String appName, final String packageName){

        // Dialog work must run on the UI thread, so this method can be called from elsewhere.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    Context ctx = context;
                    // An empty property or AUTO yields null, which leaves ctx as the activity and
                    // keeps the device locale.
                    String lan = LanguageUtil.languageMap(SdkMgr.getInst().getPropStr("LANGUAGE_CODE", ""));
                    if (!TextUtils.isEmpty(lan)) {
                        //直接在当前窗口改成目标语言
                        Locale locale = LanguageUtil.createLocal(lan);
                        // Copies the configuration so the activity's own stays unchanged; only
                        // string lookup uses ctx, while the dialog is still built on the activity.
                        Configuration config = new Configuration(context.getResources().getConfiguration());
                        config.setLocale(locale);
                        ctx = context.createConfigurationContext(config);
                    }

                    String arMessage = null;
                    // For Arabic the message is read without format arguments, so appName is not
                    // inserted; other languages format appName into the message.
                    if(LanguageUtil.isAr(ctx)) {
                        arMessage = ctx.getString(getStringResId(ctx, "ngshare_noapp_message"));
                    }

                    showDialog(context,
                            ctx.getString(getStringResId(ctx, "ngshare_noapp_title"), appName),
                            arMessage!=null? arMessage : ctx.getString(getStringResId(ctx, "ngshare_noapp_message"), appName),
                            ctx.getString(getStringResId(ctx, "ngshare_noapp_btn_download")),
                            ctx.getString(getStringResId(ctx, "ngshare_noapp_btn_cancel"), appName),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Failures such as no app handling market URIs are printed
                                        // instead of crashing the click.
                                        toMarket(context, packageName);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                // Does nothing, so the neutral button just lets the dialog close.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                } catch (Exception e) {
                    UniSdkUtils.e("MarketJumper", e.getMessage());
                }
            }
        });

    }

    private static void toMarket(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    private static void showDialog(Activity context, String title, String message, String yesTxt, String neuTxt, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener neuListener) {

        // The class probe runs only on the first call; if the lookup fails, sHasAlter stays false
        // for the rest of the process.
        if (!sHasCheckAlter) {
            try {
                Class.forName("com.netease.ntunisdk.base.view.Alerter");
                sHasAlter = true;
            } catch (Exception e) {
                UniSdkUtils.e("MarketJumper", e.getMessage());
            }

            sHasCheckAlter = true;
        }

        if (sHasAlter) {
            Alerter alerter = new Alerter(context);
            alerter.showDialog(title, message, yesTxt, yesListener, neuTxt, neuListener, null);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(yesTxt, yesListener)
                    .setNeutralButton(neuTxt, neuListener)
                    .create()
                    .show();
        }

    }

}
