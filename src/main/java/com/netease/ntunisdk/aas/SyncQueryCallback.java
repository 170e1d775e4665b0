/*
 * Last stage of the role-switch sync. After the QUERY queued by QuitQueryCallback succeeds, it
 * copies the task's sdkUid, isNeedAAS flag and real-name status onto the session's current role.
 * It then passes the query result to the session listener. Failures go to the session's
 * handleErrorCode.
 */
package com.netease.ntunisdk.aas;

import android.text.TextUtils;

import com.netease.ntunisdk.aas.net.ApiResponse2;
import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.core.logs.Logger;

public final class SyncQueryCallback
  implements EventExecuteListener
{
  public final QuitQueryCallback quitCallback;
  
  public SyncQueryCallback(QuitQueryCallback paramQuitQueryCallback)
  {
    this.quitCallback = paramQuitQueryCallback;
  }
  
  @Override
  public final boolean onEventFailure(GameEvent paramGameEvent, int paramInt1, String paramString, int paramInt2)
  {
    return this.quitCallback.quitCallbackOwner.quitHandler.handleErrorCode(paramGameEvent, paramInt1, paramString, paramInt2);
  }
  
  @Override
  public final void onEventSuccess(GameEvent paramGameEvent, ApiResponse2 paramApiResponse2)
  {
    Logger localLogger = AasLog.logger;
    localLogger.d(AasLog.formatLog("AAS-Core", "syncGameRoleStatusOnBind#query onFinish"), new Object[] { paramGameEvent, paramApiResponse2 });
    QuitRoleTask localQuitRoleTask = this.quitCallback.quitCallbackOwner;
    GameEvent localGameEvent = localQuitRoleTask.quitHandler.currentEvent;
    // The role is left untouched when no event or an ENTER is current, or when the current event
    // has the same sdkUid as the quitting task.
    if ((localGameEvent == null) || (localGameEvent.type == GameEventType.ENTER) || (TextUtils.equals(localQuitRoleTask.sdkUid, localGameEvent.sdkUid))) {
      return;
    }
    // Example: a task carrying sdkUid B and status 2, arriving while a QUIT event for sdkUid A is
    // current, leaves the role with sdkUid B and authState 2.
    GameRole localGameRole = localQuitRoleTask.quitHandler.currentRole;
    localGameRole.sdkUid = localQuitRoleTask.sdkUid;
    localGameRole.isNeedAAS = localQuitRoleTask.isNeedAAS;
    int i = localQuitRoleTask.realNameStatus;
    localLogger.d(AasLog.formatLog("AAS-Core", "setRealNameStatus realNameStatus=" + i));
    localGameRole.authState = i;
    // The listener is called only after the role fields are updated, so it sees the task's account
    // on the role.
    this.quitCallback.quitCallbackOwner.quitHandler.listener.onQuerySuccess(paramGameEvent, paramApiResponse2);
  }
}
