/*
 * Handles the close button of the login-limit dialog. It dismisses the dialog, queues a QUERY
 * event for the current role so ServerResultHandler receives the real-name status, and then clears
 * the stored guide dialog.
 */
package com.netease.ntunisdk.aas;

import android.content.DialogInterface;

import com.netease.ntunisdk.aas.wigdet.AasLog;

public final class CloseSyncClickListener
  implements DialogInterface.OnClickListener
{
  public final LoginLimitDialogTask task;
  
  public CloseSyncClickListener(LoginLimitDialogTask paramLoginLimitDialogTask)
  {
    this.task = paramLoginLimitDialogTask;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    if (paramDialogInterface != null) {
      paramDialogInterface.dismiss();
    }
    AntiAddiction localAntiAddiction = this.task.addiction;
    RoleSession localRoleSession = localAntiAddiction.sessionManager;
    ServerResultHandler localQueryRealnameCallback = new ServerResultHandler(localAntiAddiction);
    // Without a current role no query is sent, but realnameGuideDialog is still cleared below.
    if (localRoleSession.currentRole != null)
    {
      String str1 = AntiAddiction.getInstance().getConfig().udid;
      String str2 = localRoleSession.currentRole.sdkUid;
      String str3 = AntiAddiction.getInstance().getConfig().loginChannel;
      GameRole localGameRole = localRoleSession.currentRole;
      String str4 = localGameRole.platform;
      String str5 = localGameRole.username;
      AasLog.logger.d(AasLog.formatLog("AAS-Core", "syncRealnameStatus call"), new Object[] { str1, str2, str3 });
      // The event combines udid and login channel from the singleton's config with the role's
      // sdkUid, platform and username and the session's loginSN.
      localRoleSession.eventQueue.execute(new GameEvent(GameEventType.QUERY, str1, str2, str3, localRoleSession.loginSN, str4, str5), localQueryRealnameCallback);
    }
    this.task.addiction.realnameGuideDialog = null;
  }
}
