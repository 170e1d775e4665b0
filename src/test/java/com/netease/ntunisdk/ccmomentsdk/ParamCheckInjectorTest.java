/*
 * Checks ParamCheckInjector's typed readers against one JSON object. Each reader returns the value
 * when the field has the right type. Otherwise it returns null and records a param error naming
 * the field in the shared UniCallbackInfo. The overloads that take a default return that default
 * for a null or missing field and leave the code at CODE_OK.
 */
package com.netease.ntunisdk.ccmomentsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParamCheckInjectorTest {
    /**
     * big is 5000000000, above the int maximum 2147483647, so it reads as a long but not as an
     * int; n is the int 5, which the float reader also accepts as 5f.
     */
    private static final String JSON = "{\"n\":5,\"big\":5000000000,\"f\":1.5,\"s\":\"x\",\"b\":true,\"o\":{},\"nil\":null}";

    @Test
    public void valuesOfTheRightTypePass() throws Exception {
        JSONObject json = new JSONObject(JSON);
        UniCallbackInfo info = new UniCallbackInfo();
        assertEquals(Integer.valueOf(5), ParamCheckInjector.checkIntegerType(json, "n", info));
        assertEquals(Long.valueOf(5000000000L), ParamCheckInjector.checkLongType(json, "big", info));
        assertEquals(Double.valueOf(1.5), ParamCheckInjector.checkDoubleType(json, "f", info));
        assertEquals(Float.valueOf(5f), ParamCheckInjector.checkFloatType(json, "n", info));
        assertEquals("x", ParamCheckInjector.checkStringType(json, "s", info));
        assertEquals(Boolean.TRUE, ParamCheckInjector.checkBooleanType(json, "b", info));
        assertEquals(0, ParamCheckInjector.checkJSONObjectType(json, "o", info).length());
        // A missing or null field takes the empty value.
        assertEquals("dflt", ParamCheckInjector.checkStringType(json, "nil", "dflt", info));
        assertEquals(Integer.valueOf(3), ParamCheckInjector.checkIntegerType(json, "none", 3, info));
        // Successful reads and defaulted reads leave the info at CODE_OK.
        assertEquals(UniCallbackInfo.CODE_OK, info.getCode());
    }

    @Test
    public void aWrongTypeOrAMissingFieldIsAParamError() throws Exception {
        JSONObject json = new JSONObject(JSON);
        UniCallbackInfo info = new UniCallbackInfo();
        // The value does not fit in an int, so the int reader fails instead of truncating it.
        assertNull(ParamCheckInjector.checkIntegerType(json, "big", info));
        assertEquals("param error: big", info.getMsg());
        // A number is not accepted as a string; each failure overwrites the message with the
        // latest field name.
        assertNull(ParamCheckInjector.checkStringType(json, "n", info));
        assertEquals("param error: n", info.getMsg());
        // Without a default a missing field is an error, unlike the defaulted read in the other
        // test.
        assertNull(ParamCheckInjector.checkJSONObjectType(json, "none", info));
        assertEquals(UniCallbackInfo.CODE_PARAM_ERROR, info.getCode());
        assertEquals("param error: none", info.getMsg());
    }
}
