/*
 * Runs after RealnameLimitDialogTask hides its guide dialog, starting real-name handling through
 * onRealName with config's unRealNameSubText.
 */
package com.netease.ntunisdk.aas;

public final class HideDialogTask
  implements Runnable
{
  public final RealnameLimitDialogTask dialogTask;
  
  public HideDialogTask(RealnameLimitDialogTask paramRealnameLimitDialogTask)
  {
    this.dialogTask = paramRealnameLimitDialogTask;
  }
  
  @Override
  public final void run()
  {
    AntiAddiction localAntiAddiction = this.dialogTask.addiction;
    localAntiAddiction.onRealName(false, localAntiAddiction.config.unRealNameSubText, false, true);
  }
}
