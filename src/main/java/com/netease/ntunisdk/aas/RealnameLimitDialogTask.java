/*
 * Shows the real-name limit dialog on the game activity and wires its buttons. When not in verify
 * mode with countdown enabled, or in verify mode with debug mode on, a tracked two-button dialog
 * (verify and close) is built under the AntiAddiction lock and stored as realnameGuideDialog. In
 * all other cases a tracked single-button dialog reports status 0 on confirm.
 */
package com.netease.ntunisdk.aas;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.ntunisdk.aas.wigdet.Alerter;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;

public final class RealnameLimitDialogTask
  implements Runnable
{
  public final AntiAddiction addiction;
  public final String message;
  public final boolean verifyMode;
  
  public RealnameLimitDialogTask(AntiAddiction paramAntiAddiction, String paramString, boolean paramBoolean)
  {
    this.addiction = paramAntiAddiction;
    this.message = paramString;
    this.verifyMode = paramBoolean;
  }
  
  @Override
  public final void run()
  {
    // A null or empty message falls back to config's unRealNameSubText.
    String str = TextUtils.isEmpty(this.message) ? this.addiction.config.unRealNameSubText : this.message;
    boolean bool = this.verifyMode;
    if (((!bool) && (this.addiction.config.countDownEnabled)) || ((bool) && (this.addiction.config.debugMode)))
    {
      synchronized (this.addiction)
      {
        AntiAddiction localAntiAddiction = this.addiction;
        Activity localActivity = localAntiAddiction.gameActivity;
        SkinCheckInfo localSkinCheckInfo = PluginSkinInfo.skinCheckInfo;
        // Auto-dismiss is off; CloseLimitClickListener dismisses the dialog itself, while
        // VerifyLimitClickListener does not.
        localAntiAddiction.realnameGuideDialog = Alerter.showDialog(localActivity, PluginManagerProxy.getInstance("Anti-Addiction").getString(this.addiction.gameActivity, R.string.noah_game__aas_friendly_tip), str, PluginManagerProxy.getInstance("Anti-Addiction").getString(this.addiction.gameActivity, R.string.noah_game__aas_verify), new VerifyLimitClickListener(this), PluginManagerProxy.getInstance("Anti-Addiction").getString(this.addiction.gameActivity, R.string.noah_game__aas_close), new CloseLimitClickListener(this)).setDialogTrackInfo("aas_login_limit_realname", "realname", "close").setAutoDismissOnClick(false).obtainDialog();
        // Outside third-party login channels the guide dialog is hidden and real-name verification opens shortly after
        if ((!this.verifyMode) && (!this.addiction.config.is3rdLoginChannel()) && (this.addiction.realnameGuideDialog != null))
        {
          this.addiction.realnameGuideDialog.hide();
          // The Handler is bound to the main looper, so HideDialogTask runs on the UI thread 500
          // ms later, whichever thread ran this task.
          new Handler(Looper.getMainLooper()).postDelayed(new HideDialogTask(this), 500L);
        }
      }
      return;
    }
    Activity localActivity = this.addiction.gameActivity;
    SkinCheckInfo localSkinCheckInfo = PluginSkinInfo.skinCheckInfo;
    // Example: verifyMode true with debugMode false lands here, as does verifyMode false with
    // countDownEnabled false; this dialog is not stored.
    Alerter.showSimpleDialog(localActivity, PluginManagerProxy.getInstance("Anti-Addiction").getString(this.addiction.gameActivity, R.string.noah_game__aas_friendly_tip), str, PluginManagerProxy.getInstance("Anti-Addiction").getString(this.addiction.gameActivity, R.string.noah_game__aas_i_know), new ConfirmLimitClickListener(this)).setDialogTrackInfo("aas_login_limit", "confirm", null);
  }
}
