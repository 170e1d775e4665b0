/*
 * Adapts AlertDialog2 button callbacks to ApkInstaller.handleDialogChoice for the
 * install-permission dialog. It carries the activity and whether a refusal exits the app. onToggle
 * ignores the checkbox state.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;

public final class PermissionDialogListener implements AlertDialog2.ClickCallback {
    public final Activity activity;
    public final boolean exitApp;

    public PermissionDialogListener(Activity activity, boolean exitApp) {
        this.activity = activity;
        this.exitApp = exitApp;
    }

    @Override
    public void onToggle(boolean confirmed, boolean checkBoxChecked) {
        onClick(confirmed);
    }

    @Override
    public final void onClick(boolean confirmed) {
        ApkInstaller.handleDialogChoice(activity, exitApp, confirmed);
    }
}
