/*
 * First stage of the sync that QuitRoleTask starts. Once the QUIT event succeeds, it queues a
 * QUERY event for the task's sdkUid, whose result goes to SyncQueryCallback. Failures at this
 * stage go to the session's handleErrorCode.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;
import com.netease.ntunisdk.aas.wigdet.AasLog;

public final class QuitQueryCallback
  implements EventExecuteListener
{
  public final QuitRoleTask quitCallbackOwner;
  
  public QuitQueryCallback(QuitRoleTask paramQuitRoleTask)
  {
    this.quitCallbackOwner = paramQuitRoleTask;
  }
  
  @Override
  public final boolean onEventFailure(GameEvent paramGameEvent, int paramInt1, String paramString, int paramInt2)
  {
    return this.quitCallbackOwner.quitHandler.handleErrorCode(paramGameEvent, paramInt1, paramString, paramInt2);
  }
  
  @Override
  public final void onEventSuccess(GameEvent paramGameEvent, ApiResponse2 paramApiResponse2)
  {
    AasLog.logger.d(AasLog.formatLog("AAS-Core", "syncGameRoleStatusOnBind#quit onFinish"), new Object[] { paramGameEvent, paramApiResponse2 });
    QuitRoleTask localQuitRoleTask = this.quitCallbackOwner;
    RoleSession localRoleSession = localQuitRoleTask.quitHandler;
    GameRole localGameRole = localRoleSession.currentRole;
    // The QUERY combines the session role's udid and login channel with the task's sdkUid,
    // platform and username and the session's loginSN. It therefore asks about the task's account,
    // not the role's current one.
    GameEvent localGameEvent = new GameEvent(GameEventType.QUERY, localGameRole.udid, localQuitRoleTask.sdkUid, localGameRole.loginChannel, localRoleSession.loginSN, localQuitRoleTask.platform, localQuitRoleTask.username);
    localRoleSession.eventQueue.execute(localGameEvent, new SyncQueryCallback(this));
  }
}
