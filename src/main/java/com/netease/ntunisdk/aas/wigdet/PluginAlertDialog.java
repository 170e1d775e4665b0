/*
 * A PluginDialogProxy that keeps its own showing flag next to the platform's state. isShowing is
 * true only when both agree. show and dismiss catch and log exceptions instead of throwing, and
 * the plugin handler comes from PluginSkinInfo.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.netease.ntunisdk.aas.AasUtils;
import com.netease.ntunisdk.aas.PluginSkinInfo;
import com.netease.ntunisdk.ngplugin.common.PluginHandler;
import com.netease.ntunisdk.ngplugin.proxy.PluginDialogProxy;

public final class PluginAlertDialog extends PluginDialogProxy {

    /**
     * Set by show and cleared by dismiss and hide. On its own it does not prove that the window is
     * visible.
     */
    public boolean showing;

    public PluginAlertDialog(Context context) {
        super(context, android.R.style.Theme_Dialog);
    }

    public PluginAlertDialog(Activity activity, int theme) {
        super(activity, theme);
    }

    @Override
    public void dismiss() {
        // Dismissal is tried only when both flags say showing. The flag is then cleared even if
        // super.dismiss threw or was skipped.
        if (isShowing()) {
            try {
                super.dismiss();
            } catch (IllegalArgumentException e) {
                AasLog.logger.w(AasLog.formatLog("AAS-UI", "dismiss failed"));
                AasLog.logger.logStackTrace(e);
            } catch (Exception e) {
                AasLog.logger.w(AasLog.formatLog("AAS-UI", "dismiss failed"));
                AasLog.logger.logStackTrace(e);
            }
        }
        showing = false;
    }

    @Override
    public PluginHandler getPluginHandler() {
        return PluginSkinInfo.pluginHandler;
    }

    @Override
    public void hide() {
        super.hide();
        showing = false;
    }

    @Override
    public boolean isShowing() {
        return showing && super.isShowing();
    }

    @Override
    public void show() {
        // A second show on a visible dialog does nothing apart from setting the flag.
        if (!isShowing()) {
            try {
                Window aasWindow = this.getWindow();
                if (aasWindow != null) {
                    // The window stays non-focusable while it appears, with the navigation bar
                    // hidden, and becomes focusable once shown.
                    aasWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    AasUtils.hideNavigationBar(this.getWindow());
                    super.show();
                    aasWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                } else {
                    super.show();
                }
            } catch (IllegalArgumentException e) {
                AasLog.logger.w(AasLog.formatLog("AAS-UI", "show failed"));
                AasLog.logger.logStackTrace(e);
            } catch (Exception e) {
                AasLog.logger.w(AasLog.formatLog("AAS-UI", "show failed"));
                AasLog.logger.logStackTrace(e);
            }
        }
        // The flag is set even when super.show threw. isShowing still reports false then, because
        // it also asks the platform dialog.
        showing = true;
    }
}
