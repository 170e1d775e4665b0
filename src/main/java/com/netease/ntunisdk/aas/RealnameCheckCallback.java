/*
 * Receives a real-name check outcome for one role and applies it to AntiAddiction. On a non-error
 * result it keeps adultRoleKey in step with the status and reports the status to the callback
 * wrapper. On an error it shows the no-time-left dialog with the status and message. The role is
 * identified by a key built from sdkUid, platform, aid and username.
 */
package com.netease.ntunisdk.aas;

import android.text.TextUtils;

import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;

import java.util.HashMap;

public final class RealnameCheckCallback
  implements OnRealCheckCallback
{
  public final AntiAddiction addiction;
  public final String sdkUid;
  public final String platform;
  public final int aid;
  public final String username;
  
  public RealnameCheckCallback(AntiAddiction paramAntiAddiction, String paramString1, String paramString2, int paramInt, String paramString3)
  {
    this.addiction = paramAntiAddiction;
    this.sdkUid = paramString1;
    this.platform = paramString2;
    this.aid = paramInt;
    this.username = paramString3;
  }
  
  @Override
  public final void onFinish(boolean paramBoolean, int paramInt1, int paramInt2, String paramString)
  {
    // Status 2 records this role's key as adultRoleKey. Any other status clears the key only when
    // it names this role, so another role's record survives.
    if (!paramBoolean)
    {
      String str1 = AntiAddiction.buildRoleKey(this.sdkUid, this.platform, this.aid, this.username);
      if (paramInt2 == 2)
      {
        this.addiction.adultRoleKey = str1;
        String str2 = "check record adult sdkUid=" + this.sdkUid + " platform=" + this.platform + " aid=" + this.aid + " username=" + this.username + " status=" + paramInt2;
        AasLog.logger.i(AasLog.formatLog("AAS-Core", str2));
      }
      else if (TextUtils.equals(this.addiction.adultRoleKey, str1))
      {
        this.addiction.adultRoleKey = null;
        String str2 = "check clear adult sdkUid=" + this.sdkUid + " platform=" + this.platform + " aid=" + this.aid + " username=" + this.username + " status=" + paramInt2;
        AasLog.logger.i(AasLog.formatLog("AAS-Core", str2));
      }
    }
    if (paramBoolean)
    {
      // A 400 error with an empty message gets the localized network-error text, but only while
      // the game activity is still present.
      if ((paramInt1 == 400) && (TextUtils.isEmpty(paramString)) && (!AasUtils.isActivityGone(this.addiction.gameActivity)))
      {
        SkinCheckInfo localSkinCheckInfo = PluginSkinInfo.skinCheckInfo;
        paramString = PluginManagerProxy.getInstance("Anti-Addiction").getString(this.addiction.gameActivity, R.string.noah_game__aas_network_error);
      }
      // The status passed here comes from the caller; for CheckResultCallback failures it is the
      // fourth argument of onEventFailure.
      this.addiction.showNoTimeLeftDialogInner2(paramInt2, paramString);
    }
    else
    {
      CallbackWrapper localCallbackWrapper = this.addiction.callback;
      // With no callback wrapper set, a non-error check reports nothing.
      if (localCallbackWrapper != null)
      {
        // AasUtils.codeOf turns the numeric status into the string sent as realname_status.
        String str = AasUtils.codeOf(paramInt2);
        HashMap localHashMap = new HashMap();
        localHashMap.put("realname_status", str);
        localCallbackWrapper.onCheckResult(true, false, localHashMap);
      }
    }
  }
}
