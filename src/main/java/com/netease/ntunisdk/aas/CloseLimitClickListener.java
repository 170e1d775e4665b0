/*
 * Handles the close button of the real-name limit dialog: it dismisses the dialog, reports
 * realname_status 0 with both flags false, and clears the stored guide dialog.
 */
package com.netease.ntunisdk.aas;

import android.content.DialogInterface;

import java.util.HashMap;

public final class CloseLimitClickListener
  implements DialogInterface.OnClickListener
{
  public final RealnameLimitDialogTask dialogTask;
  
  public CloseLimitClickListener(RealnameLimitDialogTask paramRealnameLimitDialogTask)
  {
    this.dialogTask = paramRealnameLimitDialogTask;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // A null dialog only skips dismissal; the report and the reset still happen.
    if (paramDialogInterface != null) {
      paramDialogInterface.dismiss();
    }
    CallbackWrapper localCallbackWrapper = this.dialogTask.addiction.callback;
    HashMap localHashMap = new HashMap();
    localHashMap.put("realname_status", "0");
    localCallbackWrapper.onCheckResult(false, false, localHashMap);
    this.dialogTask.addiction.realnameGuideDialog = null;
  }
}
