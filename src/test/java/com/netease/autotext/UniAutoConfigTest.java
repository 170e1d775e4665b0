/*
 * Checks that UniAutoConfig.createFromJson, with SdkMgr's static inst cleared, takes uid, udid,
 * server, gameId and isAutoCompletionOpen from the JSON it is given.
 */
package com.netease.autotext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.netease.ntunisdk.base.SdkMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UniAutoConfigTest {

    @Test
    public void withoutTheHostEveryIdentityKeyComesFromTheJson() {
        Object host = SdkMgr.getInst();
        // The static instance is set to null by reflection and restored in finally, so later tests
        // in the same process see the original instance even if parsing throws.
        ReflectionHelpers.setStaticField(SdkMgr.class, "inst", null);
        UniAutoConfig config;
        try {
            config = UniAutoConfig.createFromJson("{\"uid\":\"u1\",\"udid\":\"d1\",\"server\":\"s9\","
                    + "\"isAutoCompletionOpen\":false,\"gameId\":\"g7\"}", RuntimeEnvironment.getApplication());
        } finally {
            ReflectionHelpers.setStaticField(SdkMgr.class, "inst", host);
        }
        assertEquals("u1", config.uid);
        assertEquals("d1", config.udid);
        assertEquals("s9", config.server);
        assertEquals("g7", config.gameId);
        // The false given in the JSON must come through on the config.
        assertFalse(config.isAutoCompletionOpen);
    }
}
