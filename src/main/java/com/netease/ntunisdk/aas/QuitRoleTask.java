/*
 * Ends the session's current event when a different sdkUid takes over. It turns that event into a
 * QUIT with reason 4, queues a copy, and leaves the rest of the switch to QuitQueryCallback and
 * then SyncQueryCallback. The fields hold the values those callbacks read.
 */
package com.netease.ntunisdk.aas;

import android.text.TextUtils;

public final class QuitRoleTask
  implements Runnable
{
  public final RoleSession quitHandler;
  public final String sdkUid;
  public final long onlineTime;
  public final String platform;
  public final String username;
  public final boolean isNeedAAS;
  public final int realNameStatus;
  
  public QuitRoleTask(RoleSession paramRoleSession, String paramString1, long paramLong, String paramString2, String paramString3, boolean paramBoolean, int paramInt)
  {
    this.quitHandler = paramRoleSession;
    this.sdkUid = paramString1;
    this.onlineTime = paramLong;
    this.platform = paramString2;
    this.username = paramString3;
    this.isNeedAAS = paramBoolean;
    this.realNameStatus = paramInt;
  }
  
  @Override
  public final void run()
  {
    // Locking on RoleSession.class serializes this with any other code holding the same class
    // lock.
    synchronized (RoleSession.class)
    {
      // Nothing happens when the current event already carries this sdkUid.
      if (TextUtils.equals(this.sdkUid, this.quitHandler.currentEvent.sdkUid)) {
        return;
      }
      // A TIMING event is changed in place and reports this task's onlineTime; any other type is
      // wrapped in a new QUIT event with online time 0.
      if (this.quitHandler.currentEvent.type == GameEventType.TIMING)
      {
        this.quitHandler.currentEvent.type = GameEventType.QUIT;
        this.quitHandler.currentEvent.onlineTime = this.onlineTime;
      }
      else
      {
        this.quitHandler.currentEvent = new GameEvent(GameEventType.QUIT, this.quitHandler.currentEvent);
        this.quitHandler.currentEvent.setOnlineTime(0L);
      }
      this.quitHandler.currentEvent.setQuitReason(4);
      this.quitHandler.eventQueue.execute(this.quitHandler.currentEvent.copy(), new QuitQueryCallback(this));
    }
  }
}
