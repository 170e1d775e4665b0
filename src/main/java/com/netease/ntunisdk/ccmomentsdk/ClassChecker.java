/*
 * Provides typed, null-tolerant reads of org.json values. Each two-argument form calls its
 * three-argument form with null as the empty value. Each three-argument form goes through raw(),
 * returns the empty value on null, and then applies one type test. As a result, a missing field
 * and a field of the wrong type can be told apart only when the caller passes a non-null empty
 * value.
 */
package com.netease.ntunisdk.ccmomentsdk;

import org.json.JSONObject;

/**
 * Reads a field of a JSON object as one type. A missing or null field gives the empty value (null
 * when none is given); a field of another type gives null. Integer takes whole numbers in int
 * range, Long any whole number, Double and Float any number.
 */
public class ClassChecker {

    /**
     * isNull is true both for an absent key and for JSONObject.NULL, so both become Java null, as
     * does a null json.
     */
    private static Object raw(JSONObject json, String name) {
        return json == null || json.isNull(name) ? null : json.opt(name);
    }

    /**
     * Only boxed integral types count, so a value stored as a Double, such as 3.5, fails both the
     * integer check and the long check.
     */
    private static boolean whole(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    public static Integer checkIntegerType(JSONObject json, String name) {
        return checkIntegerType(json, name, null);
    }

    public static Integer checkIntegerType(JSONObject json, String name, Integer emptyValue) {
        Object v = raw(json, name);
        if (v == null) {
            return emptyValue;
        }
        // Range test by round trip: 3000000000L has intValue -1294967296, which differs from its
        // longValue, so the method returns null instead of a wrapped int.
        if (whole(v) && ((Number) v).longValue() == ((Number) v).intValue()) {
            return ((Number) v).intValue();
        }
        return null;
    }

    public static Long checkLongType(JSONObject json, String name) {
        return checkLongType(json, name, null);
    }

    public static Long checkLongType(JSONObject json, String name, Long emptyValue) {
        Object v = raw(json, name);
        if (v == null) {
            return emptyValue;
        }
        // Integer, Short and Byte values widen to long here, so every whole number is accepted.
        return whole(v) ? ((Number) v).longValue() : null;
    }

    public static Boolean checkBooleanType(JSONObject json, String name) {
        return checkBooleanType(json, name, null);
    }

    public static Boolean checkBooleanType(JSONObject json, String name, Boolean emptyValue) {
        Object v = raw(json, name);
        if (v == null) {
            return emptyValue;
        }
        // opt returns the raw object without coercion, so the string "true" is not a Boolean and
        // gives null.
        return v instanceof Boolean ? (Boolean) v : null;
    }

    public static JSONObject checkJSONObjectType(JSONObject json, String name) {
        return checkJSONObjectType(json, name, null);
    }

    public static JSONObject checkJSONObjectType(JSONObject json, String name, JSONObject emptyValue) {
        Object v = raw(json, name);
        if (v == null) {
            return emptyValue;
        }
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    public static String checkStringType(JSONObject json, String name) {
        return checkStringType(json, name, null);
    }

    public static String checkStringType(JSONObject json, String name, String emptyValue) {
        Object v = raw(json, name);
        if (v == null) {
            return emptyValue;
        }
        // Numbers are not turned into text; 42 stored as a number gives null here.
        return v instanceof String ? (String) v : null;
    }

    public static Double checkDoubleType(JSONObject json, String name) {
        return checkDoubleType(json, name, null);
    }

    public static Double checkDoubleType(JSONObject json, String name, Double emptyValue) {
        Object v = raw(json, name);
        if (v == null) {
            return emptyValue;
        }
        // Any Number is accepted, so a Long above 2^53 loses precision when it becomes a double.
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    public static Float checkFloatType(JSONObject json, String name) {
        return checkFloatType(json, name, null);
    }

    public static Float checkFloatType(JSONObject json, String name, Float emptyValue) {
        Object v = raw(json, name);
        if (v == null) {
            return emptyValue;
        }
        // Narrowing to float can lose digits, and a double above the float range, such as 1e39,
        // becomes Infinity.
        return v instanceof Number ? ((Number) v).floatValue() : null;
    }
}
