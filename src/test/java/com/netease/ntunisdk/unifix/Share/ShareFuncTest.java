/*
 * Checks ShareFunc's static property table. A string set before reset() reads back as null
 * afterwards, and an int set after the reset is returned instead of the default 0.
 */
package com.netease.ntunisdk.unifix.Share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ShareFuncTest {
    /** After an exit (UniFixBase.quit resets the table) a new init can set props again. */
    @Test
    public void resetForgetsThePropsButKeepsTakingNewOnes() {
        ShareFunc.setPropStr("server_name", "cn");
        ShareFunc.reset();
        assertNull(ShareFunc.getPropStr("server_name"));
        ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 1);
        assertEquals(1, ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 0));
    }
}
