/*
 * Verify button of the login-limit dialog. In verify mode it calls onRefillRealname(false, false),
 * the first flag differing from the limit dialog's listener. Otherwise it calls the three-argument
 * onRealName with lastMessage, or with config's unRealNameText when lastMessage is empty.
 */
package com.netease.ntunisdk.aas;

import android.content.DialogInterface;
import android.text.TextUtils;

public final class VerifyRealnameClickListener
  implements DialogInterface.OnClickListener
{
  public final LoginLimitDialogTask task;
  
  public VerifyRealnameClickListener(LoginLimitDialogTask paramLoginLimitDialogTask)
  {
    this.task = paramLoginLimitDialogTask;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    if (this.task.verifyMode)
    {
      this.task.addiction.callback.callback.onRefillRealname(false, false);
      return;
    }
    AntiAddiction localAntiAddiction = this.task.addiction;
    localAntiAddiction.onRealName(false, TextUtils.isEmpty(localAntiAddiction.lastMessage) ? this.task.addiction.config.unRealNameText : this.task.addiction.lastMessage, true);
  }
}
