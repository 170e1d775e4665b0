/*
 * Checks that the JSON record built by UniFixUtils.callbackRecordStr takes versionCode and
 * versionName from the version_code and version_name properties held in ShareFunc.
 */
package com.netease.ntunisdk.unifix.util;

import static org.junit.Assert.assertEquals;

import com.netease.ntunisdk.unifix.Share.ShareFunc;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UniFixUtilsTest {
    @Test
    public void thePatchRecordCarriesTheVersionName() throws Exception {
        ShareFunc.setPropInt("version_code", 7);
        ShareFunc.setPropStr("version_name", "1.0.7");
        // The properties set just above are the only source of the two fields, so the record
        // reflects them directly.
        JSONObject record = new JSONObject(UniFixUtils.callbackRecordStr(3, true));
        assertEquals(7, record.getInt("versionCode"));
        assertEquals("1.0.7", record.getString("versionName"));
    }
}
