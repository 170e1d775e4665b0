/*
 * An event listener that passes every failure to the session's handleErrorCode and returns its
 * result, while ignoring successful responses entirely.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;

public final class QueryDelegateCallback
  implements EventExecuteListener
{
  public final RoleSession query;
  
  public QueryDelegateCallback(RoleSession paramRoleSession)
  {
    this.query = paramRoleSession;
  }
  
  @Override
  public final boolean onEventFailure(GameEvent paramGameEvent, int paramInt1, String paramString, int paramInt2)
  {
    return this.query.handleErrorCode(paramGameEvent, paramInt1, paramString, paramInt2);
  }
  
  @Override
  public final void onEventSuccess(GameEvent paramGameEvent, ApiResponse2 paramApiResponse2) {}
}
