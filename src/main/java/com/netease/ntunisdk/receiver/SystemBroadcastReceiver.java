/*
 * Listens for package installs. When the installed package matches
 * SdkWebviewOrbit.installPackageName, it opens that app at once if the SDK is in the foreground.
 * Otherwise it sets SdkWebviewOrbit.isPullUpApp so the app can be opened after returning to the
 * foreground. It reads and writes static fields of SdkWebviewOrbit, which other code must set
 * before an install for a match to happen.
 */
package com.netease.ntunisdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.ntunisdk.SdkWebviewOrbit;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.personalinfolist.HookManager;

public class SystemBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SdkWebviewOrbit SystemBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            //监听包名
            String packageName = intent.getDataString().substring(8);
            UniSdkUtils.i(TAG, "context:" + context);
            UniSdkUtils.i(TAG, "receiver packageName:" + packageName);
            UniSdkUtils.i(TAG, "installPackageName:" + SdkWebviewOrbit.installPackageName);
            // An empty installPackageName means no install is awaited, so no package can match.
            if (context != null && !TextUtils.isEmpty(SdkWebviewOrbit.installPackageName) && SdkWebviewOrbit.installPackageName.equals(packageName)) {
                //判断前后台
                if (SdkWebviewOrbit.onFront) {
                    try {
                        // getLaunchIntentForPackage returns null for a package with no launcher
                        // entry. Any exception from starting the activity is caught and logged.
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                        UniSdkUtils.i(TAG, "pullUpAppIntent:" + launchIntent);
                        HookManager.startActivity(context, launchIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        UniSdkUtils.e(TAG, "Failed to pull up and install the app");
                    }
                } else {
                    //拉起回到前台再拉起应用
                    SdkWebviewOrbit.isPullUpApp = true;
                }
            }
        }
    }

}
