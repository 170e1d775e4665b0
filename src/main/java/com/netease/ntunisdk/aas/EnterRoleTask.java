/*
 * Starts a role's ENTER event: records a new ENTER event as the session's currentEvent, then
 * queues its copy with an EnterRoleCallback that handles the result.
 */
package com.netease.ntunisdk.aas;

public final class EnterRoleTask
  implements Runnable
{
  public final RoleSession query;
  public final GameRole role;
  
  public EnterRoleTask(RoleSession paramRoleSession, GameRole paramGameRole)
  {
    this.query = paramRoleSession;
    this.role = paramGameRole;
  }
  
  @Override
  public final void run()
  {
    this.query.currentEvent = new GameEvent(GameEventType.ENTER, this.role);
    this.query.eventQueue.execute(this.query.currentEvent.copy(), new EnterRoleCallback(this));
  }
}
