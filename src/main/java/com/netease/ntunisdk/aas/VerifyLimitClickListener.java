/*
 * Verify button of the real-name limit dialog. In verify mode it calls onRefillRealname(true,
 * false) on the wrapped callback; otherwise it starts real-name handling with config's
 * unRealNameSubText, just as HideDialogTask does.
 */
package com.netease.ntunisdk.aas;

import android.content.DialogInterface;

public final class VerifyLimitClickListener
  implements DialogInterface.OnClickListener
{
  public final RealnameLimitDialogTask task;
  
  public VerifyLimitClickListener(RealnameLimitDialogTask paramRealnameLimitDialogTask)
  {
    this.task = paramRealnameLimitDialogTask;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    if (this.task.verifyMode)
    {
      this.task.addiction.callback.callback.onRefillRealname(true, false);
      return;
    }
    AntiAddiction localAntiAddiction = this.task.addiction;
    localAntiAddiction.onRealName(false, localAntiAddiction.config.unRealNameSubText, false, true);
  }
}
