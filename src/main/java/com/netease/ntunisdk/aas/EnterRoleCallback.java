/*
 * Handles the result of the ENTER event queued by EnterRoleTask. On success for the session's
 * current role, it stores the real-name status and a type flag on the role. It then replaces the
 * session's current event with a TIMING event built from the ENTER event, queues a copy and
 * notifies the session listener. Failures of ENTER events go to the session's error-code handler.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;
import com.netease.ntunisdk.aas.net.GameStateResponse;
import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.core.logs.Logger;

public final class EnterRoleCallback
  implements EventExecuteListener
{
  public final EnterRoleTask enterCallback;
  
  public EnterRoleCallback(EnterRoleTask paramEnterRoleTask)
  {
    this.enterCallback = paramEnterRoleTask;
  }
  
  @Override
  public final boolean onEventFailure(GameEvent paramGameEvent, int paramInt1, String paramString, int paramInt2)
  {
    // Failures of any other event type return false without reaching the session handler.
    if (paramGameEvent.type != GameEventType.ENTER) {
      return false;
    }
    return this.enterCallback.query.handleErrorCode(paramGameEvent, paramInt1, paramString, paramInt2);
  }
  
  @Override
  public final void onEventSuccess(GameEvent paramGameEvent, ApiResponse2 paramApiResponse2)
  {
    Logger localLogger = AasLog.logger;
    localLogger.d(AasLog.formatLog("AAS-Core", "enter onFinish"), new Object[] { paramApiResponse2 });
    // A null response, an event for a role that is no longer current, or a non-ENTER type changes
    // nothing beyond the log line above.
    if ((paramApiResponse2 != null) && (this.enterCallback.query.isEventForCurrentRole(paramGameEvent)) && (paramGameEvent.type == GameEventType.ENTER))
    {
      GameStateResponse localGameStateResponse = (GameStateResponse)paramApiResponse2;
      GameRole localGameRole = this.enterCallback.query.currentRole;
      int i = localGameStateResponse.realNameStatus;
      localLogger.d(AasLog.formatLog("AAS-Core", "setRealNameStatus realNameStatus=" + i));
      localGameRole.authState = i;
      // aasType is 1 whenever the server reports remaining online time; for example 3600 gives 1,
      // while 0 or a negative value gives 0.
      localGameRole.aasType = localGameStateResponse.onlineTimeLeft > 0L ? 1 : 0;
      this.enterCallback.query.currentEvent = new GameEvent(GameEventType.TIMING, paramGameEvent);
      this.enterCallback.query.currentEvent.setRoleEnterSN(localGameStateResponse.roleEnterSn);
      this.enterCallback.query.currentEvent.setTimeStamp(localGameStateResponse.serverNow);
      // The session keeps currentEvent itself and hands the queue the result of copy(), carrying
      // the server's role-enter serial number and timestamp.
      this.enterCallback.query.eventQueue.offerEvent(this.enterCallback.query.currentEvent.copy());
      this.enterCallback.query.listener.onEnterSuccess(this.enterCallback.query.currentEvent, localGameStateResponse);
    }
  }
}
