/*
 * Tests ExLoginData's JSON round trip through RestoreDataParser and the trimming done by
 * limitExLoginInfos. info builds entries with loginBySms always true, so the round trip can show
 * that a boolean read after a null name survives.
 */
package com.netease.mpay.login.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExLoginDataTest {
    private static ExLoginInfo info(String uid, int type, long last, String name) {
        ExLoginInfo i = new ExLoginInfo();
        i.uid = uid;
        i.type = type;
        i.lastLoginTimestamp = last;
        i.clientUsername = name;
        i.loginBySms = true;
        return i;
    }

    @Test
    public void jsonRoundTripKeepsFieldsAfterANullName() {
        ExLoginInfo a = info("u1", 2, 5, null);
        ExLoginData back = RestoreDataParser.parse(ExLoginData.create("g", new ArrayList(Arrays.asList(a))).toJson());
        assertEquals("g", back.guestUdid);
        ExLoginInfo b = (ExLoginInfo) back.exLoginInfos.get(0);
        // A null clientUsername comes back as null rather than as text, and loginBySms, which
        // follows it, is still read as true.
        assertNull(b.clientUsername);
        assertTrue(b.loginBySms);
        assertEquals(a, b);
    }

    @Test
    public void limitSortsDropsGuestsAndCaps() {
        ExLoginData data = ExLoginData.create(null, new ArrayList());
        ExLoginData.ExLoginConfig config = new ExLoginData.ExLoginConfig();
        config.maxExLoginInfos = 2;
        // The config's maxExLoginInfos of 2 is what caps the list below.
        data.setLoginConfig(config);
        // Worked example with a cap of 2: the type 1 entry "guest" is dropped even though its
        // time, 9, is the newest. The rest sort by lastLoginTimestamp descending: new at 7, mid at
        // 3, old at 1. The cap then keeps new and mid.
        List limited = data.limitExLoginInfos(Arrays.asList(info("old", 2, 1, "a"), info("guest", 1, 9, "g"),
                info("new", 2, 7, "b"), info("mid", 2, 3, "c")));
        assertEquals(2, limited.size());
        assertEquals("new", ((ExLoginInfo) limited.get(0)).uid);
        assertEquals("mid", ((ExLoginInfo) limited.get(1)).uid);
    }
}
