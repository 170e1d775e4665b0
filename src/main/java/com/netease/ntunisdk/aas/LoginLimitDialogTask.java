/*
 * Shows the login-limit notice on the game activity using one of two dialogs. A two-button dialog
 * (verify and close) appears when not in verify mode with countdown enabled, or in verify mode
 * with debug mode on; it is stored in realnameGuideDialog. Otherwise a single-button acknowledge
 * dialog appears and nothing is stored.
 */
package com.netease.ntunisdk.aas;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.ntunisdk.aas.wigdet.Alerter;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;

public final class LoginLimitDialogTask
  implements Runnable
{
  public final AntiAddiction addiction;
  public final String message;
  public final boolean verifyMode;
  
  public LoginLimitDialogTask(AntiAddiction paramAntiAddiction, String paramString, boolean paramBoolean)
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
      // The dialog is created and assigned to realnameGuideDialog while holding the AntiAddiction
      // instance's lock.
      synchronized (this.addiction)
      {
        AntiAddiction localAntiAddiction = this.addiction;
        Activity localActivity = localAntiAddiction.gameActivity;
        SkinCheckInfo localSkinCheckInfo = PluginSkinInfo.skinCheckInfo;
        // Auto-dismiss is turned off; of the two listeners, only CloseSyncClickListener calls
        // dismiss.
        localAntiAddiction.realnameGuideDialog = Alerter.showDialog(localActivity, PluginManagerProxy.getInstance("Anti-Addiction").getString(this.addiction.gameActivity, R.string.noah_game__aas_friendly_tip), str, PluginManagerProxy.getInstance("Anti-Addiction").getString(this.addiction.gameActivity, R.string.noah_game__aas_verify), new VerifyRealnameClickListener(this), PluginManagerProxy.getInstance("Anti-Addiction").getString(this.addiction.gameActivity, R.string.noah_game__aas_close), new CloseSyncClickListener(this)).setAutoDismissOnClick(false).obtainDialog();
      }
      return;
    }
    Activity localActivity = this.addiction.gameActivity;
    SkinCheckInfo localSkinCheckInfo = PluginSkinInfo.skinCheckInfo;
    // Example: verifyMode false with countDownEnabled false lands here, as does verifyMode true
    // with debugMode false.
    Alerter.showSimpleDialog(localActivity, PluginManagerProxy.getInstance("Anti-Addiction").getString(this.addiction.gameActivity, R.string.noah_game__aas_friendly_tip), str, PluginManagerProxy.getInstance("Anti-Addiction").getString(this.addiction.gameActivity, R.string.noah_game__aas_i_know), new ConfirmSyncClickListener(this));
  }
}
