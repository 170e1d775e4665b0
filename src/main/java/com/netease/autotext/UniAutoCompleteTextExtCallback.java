/*
 * Builds JSON messages for autocomplete events (a typed keyword, a keyword result and a selected
 * suggestion), tags each with a methodId and from "uni_auto_text", and passes the serialized
 * string to extendFuncCall on the SDK instance cast to SdkBase. onFailCachedResult builds an empty
 * result around cached content and sends it through onKeywordResult, so the tagging is added in
 * one place. Each method catches its own errors and only prints the stack trace, so a failed
 * dispatch never reaches the caller.
 */
package com.netease.autotext;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONArray;
import org.json.JSONObject;

class UniAutoCompleteTextExtCallback {

    static void onKeyword(String text){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("methodId", "onKeyword");
            jsonObject.putOpt("from", "uni_auto_text");
            jsonObject.putOpt("keyword", text);
            ((SdkBase)SdkMgr.getInst()).extendFuncCall(jsonObject.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求失败时，以缓存内容回调一个空的联想结果
     *
     * @param jsonString 缓存内容
     * @param orderId    订单号
     */
    static void onFailCachedResult(String jsonString, String orderId) {
        try {
            JSONObject jsonResponse = new JSONObject();
            jsonResponse.putOpt("response", "association_data");
            jsonResponse.putOpt("statusCode", 0);
            // res is an empty array, so the cached text in es_content is the only payload the
            // receiver gets.
            jsonResponse.putOpt("res", new JSONArray());
            jsonResponse.putOpt("es_content", jsonString);
            jsonResponse.putOpt("tag", 0);
            jsonResponse.putOpt("serverId", 0);
            jsonResponse.putOpt("success", true);
            jsonResponse.putOpt("orderId", orderId);
            jsonResponse.putOpt("roleId", "");
            onKeywordResult(jsonResponse.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses response and adds the two tag fields on top of whatever it already holds; if response
     * is not valid JSON the constructor throws and nothing is sent.
     */
    static void onKeywordResult(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            jsonResponse.putOpt("methodId", "onKeywordResult");
            jsonResponse.putOpt("from", "uni_auto_text");
            ((SdkBase) SdkMgr.getInst()).extendFuncCall(jsonResponse.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The methodId sent is onKeywordResultSelected, not the method's own name, so receivers must
     * match on that string.
     */
    static void onTextSelected(String selectedText) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("methodId", "onKeywordResultSelected");
            jsonObject.putOpt("from", "uni_auto_text");
            jsonObject.putOpt("selectedText", selectedText);
            ((SdkBase) SdkMgr.getInst()).extendFuncCall(jsonObject.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
