/*
 * Wraps the ClassChecker lookups for JSON request fields so that a failed lookup is also reported.
 * Each method passes the object, the field name and an optional emptyValue straight to the
 * matching ClassChecker method. On a null result it calls UniCallbackUtil.injectParamError with
 * the callback and the field name. The value, null included, is returned unchanged, so callers
 * still test for null before going on with the request. Each type has a pair of overloads, with
 * and without emptyValue.
 */
package com.netease.ntunisdk.ccmomentsdk;

import org.json.JSONObject;

public class ParamCheckInjector {

    /**
     * emptyValue is only forwarded: ClassChecker decides whether it replaces a missing field, and
     * only a null outcome triggers the error report.
     */
    public static Integer checkIntegerType(JSONObject jsonObject, String filedName, Integer emptyValue, UniCallbackInfo callback){
        Integer value = ClassChecker.checkIntegerType(jsonObject, filedName, emptyValue);
        if(value == null) UniCallbackUtil.injectParamError(callback, filedName);
        return value;
    }

    /**
     * Without an emptyValue, the lookup result alone decides whether the error is injected.
     */
    public static Integer checkIntegerType(JSONObject jsonObject, String filedName, UniCallbackInfo callback){
        Integer value = ClassChecker.checkIntegerType(jsonObject, filedName);
        if(value == null) UniCallbackUtil.injectParamError(callback, filedName);
        return value;
    }

    /**
     * The same contract holds for long fields: a non-null result leaves the callback untouched.
     */
    public static Long checkLongType(JSONObject jsonObject, String filedName, Long emptyValue, UniCallbackInfo callback){
        Long value = ClassChecker.checkLongType(jsonObject, filedName, emptyValue);
        if(value == null) UniCallbackUtil.injectParamError(callback, filedName);
        return value;
    }

    public static Long checkLongType(JSONObject jsonObject, String filedName, UniCallbackInfo callback){
        Long value = ClassChecker.checkLongType(jsonObject, filedName);
        if(value == null) UniCallbackUtil.injectParamError(callback, filedName);
        return value;
    }

    /**
     * The result is a boxed Boolean, so null here means failure, which is distinct from false.
     */
    public static Boolean checkBooleanType(JSONObject jsonObject, String filedName, Boolean emptyValue, UniCallbackInfo callback){
        Boolean value = ClassChecker.checkBooleanType(jsonObject, filedName, emptyValue);
        if(value == null) UniCallbackUtil.injectParamError(callback, filedName);
        return value;
    }

    public static Boolean checkBooleanType(JSONObject jsonObject, String filedName, UniCallbackInfo callback){
        Boolean value = ClassChecker.checkBooleanType(jsonObject, filedName);
        if(value == null) UniCallbackUtil.injectParamError(callback, filedName);
        return value;
    }

    /**
     * No copy is made here; the caller receives exactly the object ClassChecker returned.
     */
    public static JSONObject checkJSONObjectType(JSONObject jsonObject, String filedName, UniCallbackInfo callback){
        JSONObject value = ClassChecker.checkJSONObjectType(jsonObject, filedName);
        if(value == null) UniCallbackUtil.injectParamError(callback, filedName);
        return value;
    }

    public static JSONObject checkJSONObjectType(JSONObject jsonObject, String filedName, JSONObject emptyValue, UniCallbackInfo callback){
        JSONObject value = ClassChecker.checkJSONObjectType(jsonObject, filedName, emptyValue);
        if(value == null) UniCallbackUtil.injectParamError(callback, filedName);
        return value;
    }

    /**
     * An empty string is not null, so it passes without an error report.
     */
    public static String checkStringType(JSONObject jsonObject, String filedName, String emptyValue, UniCallbackInfo callback){
        String value = ClassChecker.checkStringType(jsonObject, filedName, emptyValue);
        if(value == null) UniCallbackUtil.injectParamError(callback, filedName);
        return value;
    }

    public static String checkStringType(JSONObject jsonObject, String filedName, UniCallbackInfo callback){
        String value = ClassChecker.checkStringType(jsonObject, filedName);
        if(value == null) UniCallbackUtil.injectParamError(callback, filedName);
        return value;
    }

    /**
     * For Double and Float, a value of 0 is still non-null and is therefore accepted.
     */
    public static Double checkDoubleType(JSONObject jsonObject, String filedName, Double emptyValue, UniCallbackInfo callback){
        Double value = ClassChecker.checkDoubleType(jsonObject, filedName, emptyValue);
        if(value == null) UniCallbackUtil.injectParamError(callback, filedName);
        return value;
    }

    public static Double checkDoubleType(JSONObject jsonObject, String filedName, UniCallbackInfo callback){
        Double value = ClassChecker.checkDoubleType(jsonObject, filedName);
        if(value == null) UniCallbackUtil.injectParamError(callback, filedName);
        return value;
    }

    /**
     * filedName is passed to injectParamError as given, so the report names the field that failed.
     */
    public static Float checkFloatType(JSONObject jsonObject, String filedName, Float emptyValue, UniCallbackInfo callback){
        Float value = ClassChecker.checkFloatType(jsonObject, filedName, emptyValue);
        if(value == null) UniCallbackUtil.injectParamError(callback, filedName);
        return value;
    }

    /**
     * The last overload follows the same check-then-report pattern.
     */
    public static Float checkFloatType(JSONObject jsonObject, String filedName, UniCallbackInfo callback){
        Float value = ClassChecker.checkFloatType(jsonObject, filedName);
        if(value == null) UniCallbackUtil.injectParamError(callback, filedName);
        return value;
    }

}
