/*
 * Adapts event-queue results to a RealnameCheckCallback, passing an error flag, a code, a status
 * value and a message.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;
import com.netease.ntunisdk.aas.net.GameStateResponse;
import com.netease.ntunisdk.aas.wigdet.AasLog;

public final class CheckResultCallback
  implements EventExecuteListener
{
  public final RealnameCheckCallback checkCallback;
  
  public CheckResultCallback(RealnameCheckCallback paramRealnameCheckCallback)
  {
    this.checkCallback = paramRealnameCheckCallback;
  }
  
  @Override
  public final boolean onEventFailure(GameEvent paramGameEvent, int paramInt1, String paramString, int paramInt2)
  {
    // Failures pass true as the error flag, with the error code, the fourth argument as status,
    // and the message; the method then returns true.
    this.checkCallback.onFinish(true, paramInt1, paramInt2, paramString);
    return true;
  }
  
  @Override
  public final void onEventSuccess(GameEvent paramGameEvent, ApiResponse2 paramApiResponse2)
  {
    AasLog.logger.d(AasLog.formatLog("AAS-Core", "check onFinish"), new Object[] { paramApiResponse2 });
    GameStateResponse localGameStateResponse = (GameStateResponse)paramApiResponse2;
    // The response is cast to GameStateResponse, so this listener expects only that response type
    // on success.
    this.checkCallback.onFinish(false, localGameStateResponse.code, localGameStateResponse.realNameStatus, localGameStateResponse.msg);
  }
}
