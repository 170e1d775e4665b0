/*
 * A no-op event listener: successes are ignored and every failure returns false with no other
 * action.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;

public final class EmptyCallback
  implements EventExecuteListener
{
  @Override
  public final boolean onEventFailure(GameEvent paramGameEvent, int paramInt1, String paramString, int paramInt2)
  {
    return false;
  }
  
  @Override
  public final void onEventSuccess(GameEvent paramGameEvent, ApiResponse2 paramApiResponse2) {}
}
