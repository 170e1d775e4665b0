/*
 * Records in the singleton's config whether the config fetch event succeeded: true on success,
 * false on failure. Failures return false with no other handling.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;

public final class FetchConfigCallback
  implements EventExecuteListener
{
  @Override
  public final boolean onEventFailure(GameEvent paramGameEvent, int paramInt1, String paramString, int paramInt2)
  {
    AntiAddiction.getInstance().getConfig().setHasFetchConfig(false);
    return false;
  }
  
  @Override
  public final void onEventSuccess(GameEvent paramGameEvent, ApiResponse2 paramApiResponse2)
  {
    AntiAddiction.getInstance().getConfig().setHasFetchConfig(true);
  }
}
