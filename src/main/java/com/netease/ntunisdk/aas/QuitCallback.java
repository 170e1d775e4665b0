/*
 * Listener for a quit event owned by a QuitTask. Failures go to that task's session error handler
 * and its result is returned; success only logs the event and response at debug level.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;
import com.netease.ntunisdk.aas.wigdet.AasLog;

public final class QuitCallback
  implements EventExecuteListener
{
  public final QuitTask quitQuery;
  
  public QuitCallback(QuitTask paramQuitTask)
  {
    this.quitQuery = paramQuitTask;
  }
  
  @Override
  public final boolean onEventFailure(GameEvent paramGameEvent, int paramInt1, String paramString, int paramInt2)
  {
    return this.quitQuery.session.handleErrorCode(paramGameEvent, paramInt1, paramString, paramInt2);
  }
  
  @Override
  public final void onEventSuccess(GameEvent paramGameEvent, ApiResponse2 paramApiResponse2)
  {
    AasLog.logger.d(AasLog.formatLog("AAS-Core", "quit onFinish"), new Object[] { paramGameEvent, paramApiResponse2 });
  }
}
