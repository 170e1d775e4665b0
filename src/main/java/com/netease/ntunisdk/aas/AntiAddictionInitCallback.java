/*
 * Finishes plugin start-up for the AntiAddiction instance once the plugin manager reports
 * completion. onFinish swaps in the proxy activity, builds the countdown info and the floating
 * countdown view on it, and wires that view to a ServiceHolder. Dynamic text is registered only
 * when the SdkBase class is not installed; otherwise only a debug line is logged.
 */
package com.netease.ntunisdk.aas;

import android.app.Activity;

import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.aas.wigdet.CountdownInfo;
import com.netease.ntunisdk.aas.wigdet.FloatCountdown;
import com.netease.ntunisdk.core.others.Utils;
import com.netease.ntunisdk.ngplugin.common.PluginCallback;
import com.netease.ntunisdk.ngplugin.common.dynamic.DynamicTextLanguage;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;

public final class AntiAddictionInitCallback
  implements PluginCallback
{
  public final AntiAddiction addiction;
  public final Activity activity;
  
  public AntiAddictionInitCallback(AntiAddiction paramAntiAddiction, Activity paramActivity)
  {
    this.addiction = paramAntiAddiction;
    this.activity = paramActivity;
  }
  
  @Override
  public final void onFinish()
  {
    AntiAddiction localAntiAddiction = this.addiction;
    SkinCheckInfo localSkinCheckInfo = PluginSkinInfo.skinCheckInfo;
    // gameActivity must be set first, because the countdown objects and the dynamic registration
    // below are all built on this proxy activity rather than on the raw activity.
    localAntiAddiction.gameActivity = PluginManagerProxy.getInstance("Anti-Addiction").getProxyActivity(this.activity);
    this.addiction.countdownInfo = new CountdownInfo(this.addiction.gameActivity);
    this.addiction.countDownView = new FloatCountdown(this.addiction.gameActivity);
    this.addiction.countDownView.aasState = new ServiceHolder(this);
    if (!Utils.isClassInstalled("com.netease.ntunisdk.base.SdkBase"))
    {
      AasLog.logger.d(AasLog.formatLog("AAS-Core", "noah environment"));
      localAntiAddiction = this.addiction;
      // The handler returned by registration is kept in the static PluginSkinInfo.pluginHandler,
      // not on this instance.
      PluginSkinInfo.pluginHandler = PluginManagerProxy.getInstance("Anti-Addiction").registerDynamic(localAntiAddiction.gameActivity, "noahgameaas", "1.12.0", localAntiAddiction.config.gameId, DynamicTextLanguage.ZH_CN, null);
      return;
    }
    AasLog.logger.d(AasLog.formatLog("AAS-Core", "not noah environment, skip text dynamic"));
  }
}
