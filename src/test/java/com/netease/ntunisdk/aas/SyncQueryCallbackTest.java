/*
 * Checks that a query success carrying a bare GameEvent and an empty ClientQueryResponse does not
 * change the session's current role. The answer passes through SyncQueryCallback to a
 * QuitQueryCallback that quits u2, and the current role u1 must keep its sdkUid.
 */
package com.netease.ntunisdk.aas;

import static org.junit.Assert.assertEquals;

import com.netease.ntunisdk.aas.net.ClientQueryResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncQueryCallbackTest {
    @Test
    public void anAnswerWithNoCurrentEventLeavesTheRoleAlone() {
        RoleSession session = new RoleSession();
        GameRole role = new GameRole();
        role.sdkUid = "u1";
        session.currentRole = role;
        // The quit targets u2 while the session's current role is u1, so any change the callback
        // made would show in role.sdkUid.
        QuitRoleTask quit = new QuitRoleTask(session, "u2", 5, "ad", "u2@game", false, 2);

        new SyncQueryCallback(new QuitQueryCallback(quit)).onEventSuccess(new GameEvent(), new ClientQueryResponse());
        assertEquals("u1", role.sdkUid);
    }
}
