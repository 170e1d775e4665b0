/*
 * Handles the single button of the simple login-limit dialog by queueing a real-name QUERY event
 * for the current role, whose result goes to ServerResultHandler.
 */
package com.netease.ntunisdk.aas;

import android.content.DialogInterface;

import com.netease.ntunisdk.aas.wigdet.AasLog;

public final class ConfirmSyncClickListener
  implements DialogInterface.OnClickListener
{
  public final LoginLimitDialogTask task;
  
  public ConfirmSyncClickListener(LoginLimitDialogTask paramLoginLimitDialogTask)
  {
    this.task = paramLoginLimitDialogTask;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    AntiAddiction localAntiAddiction = this.task.addiction;
    RoleSession localRoleSession = localAntiAddiction.sessionManager;
    ServerResultHandler localQueryRealnameCallback = new ServerResultHandler(localAntiAddiction);
    // Without a current role nothing is sent; unlike the close listener, the dialog is not
    // dismissed here and realnameGuideDialog is not cleared.
    if (localRoleSession.currentRole != null)
    {
      String str1 = AntiAddiction.getInstance().getConfig().udid;
      String str2 = localRoleSession.currentRole.sdkUid;
      String str3 = AntiAddiction.getInstance().getConfig().loginChannel;
      GameRole localGameRole = localRoleSession.currentRole;
      String str4 = localGameRole.platform;
      String str5 = localGameRole.username;
      AasLog.logger.d(AasLog.formatLog("AAS-Core", "syncRealnameStatus call"), new Object[] { str1, str2, str3 });
      // The udid and login channel come from the AntiAddiction singleton's config, not from the
      // task's own addiction field.
      localRoleSession.eventQueue.execute(new GameEvent(GameEventType.QUERY, str1, str2, str3, localRoleSession.loginSN, str4, str5), localQueryRealnameCallback);
    }
  }
}
