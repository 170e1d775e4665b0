/*
 * Ends a real-name status sync. Success and failure both clear focusTracker and call
 * roleCache.stop with the third-party-login flag, the sdkUid and true. Failure also logs a warning
 * with the code and message, then returns false.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;
import com.netease.ntunisdk.aas.wigdet.AasLog;

public final class SyncRealnameCallback
  implements EventExecuteListener
{
  public final AntiAddiction addiction;
  public final String sdkUid;
  public final boolean isThirdLogin;
  
  public SyncRealnameCallback(AntiAddiction paramAntiAddiction, String paramString, boolean paramBoolean)
  {
    this.addiction = paramAntiAddiction;
    this.sdkUid = paramString;
    this.isThirdLogin = paramBoolean;
  }
  
  @Override
  public final boolean onEventFailure(GameEvent paramGameEvent, int paramInt1, String paramString, int paramInt2)
  {
    String str = "sync realname status error code=" + paramInt1 + " msg=" + paramString;
    AasLog.logger.w(AasLog.formatLog("AAS-Core", str));
    this.addiction.focusTracker.clear();
    this.addiction.roleCache.stop(this.isThirdLogin, this.sdkUid, true);
    return false;
  }
  
  @Override
  public final void onEventSuccess(GameEvent paramGameEvent, ApiResponse2 paramApiResponse2)
  {
    AasLog.logger.d(AasLog.formatLog("AAS-Core", "sync realname status done"), new Object[] { paramGameEvent, paramApiResponse2 });
    this.addiction.focusTracker.clear();
    this.addiction.roleCache.stop(this.isThirdLogin, this.sdkUid, true);
  }
}
