/*
 * Handles the single button of the simple real-name limit dialog by reporting realname_status 0
 * with both flags false.
 */
package com.netease.ntunisdk.aas;

import android.content.DialogInterface;

import java.util.HashMap;

public final class ConfirmLimitClickListener
  implements DialogInterface.OnClickListener
{
  public final RealnameLimitDialogTask dialogTask;
  
  public ConfirmLimitClickListener(RealnameLimitDialogTask paramRealnameLimitDialogTask)
  {
    this.dialogTask = paramRealnameLimitDialogTask;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Unlike the close listener, this neither dismisses the dialog nor clears realnameGuideDialog.
    CallbackWrapper localCallbackWrapper = this.dialogTask.addiction.callback;
    HashMap localHashMap = new HashMap();
    localHashMap.put("realname_status", "0");
    localCallbackWrapper.onCheckResult(false, false, localHashMap);
  }
}
