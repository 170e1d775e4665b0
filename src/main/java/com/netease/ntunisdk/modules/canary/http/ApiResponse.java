/*
 * Parses the configuration-pull reply into a code, a subcode, a status and a two-level result_set
 * that maps each SDK id to its functions' FunctionConfig entries. fromJsonString() reads the
 * top-level fields through JsonUtils with fallbacks. parseResultSet() then walks both levels of
 * keys, and FunctionConfig.fromJson() builds each leaf. A JSON error anywhere yields a substitute
 * response with code 501 instead of an exception, and isSuccess() treats that as a failure.
 * FunctionConfig keeps its three flags as nullable Booleans so that an absent key stays distinct
 * from an explicit false.
 */
package com.netease.ntunisdk.modules.canary.http;

import com.netease.ntunisdk.modules.canary.utils.JsonUtils;
import com.netease.ntunisdk.modules.canary.utils.LogHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置拉取API响应结果
 */
public class ApiResponse {

    private int code;
    private int subcode;
    private String status;
    /**
     * Stays null when the reply has no usable result_set, so callers must check it before reading.
     */
    private Map<String, Map<String, FunctionConfig>> result_set;

    public ApiResponse() {
    }

    public ApiResponse(int code, int subcode, String status,
                       Map<String, Map<String, FunctionConfig>> result_set) {
        this.code = code;
        this.subcode = subcode;
        this.status = status;
        this.result_set = result_set;
    }

    // ==================== Getter/Setter ====================

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getSubcode() {
        return subcode;
    }

    public void setSubcode(int subcode) {
        this.subcode = subcode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Map<String, Map<String, FunctionConfig>> getResult_set() {
        return result_set;
    }

    public void setResult_set(Map<String, Map<String, FunctionConfig>> result_set) {
        this.result_set = result_set;
    }

    // ==================== 便捷方法 ====================

    /**
     * 判断是否成功
     */
    public boolean isSuccess() {
        // Both values must match. For example, code 200 with subcode 0 is not a success.
        return code == 200 && subcode == 1;
    }

    /**
     * 从JSON字符串解析（手动解析）
     */
    public static ApiResponse fromJsonString(String jsonStr) {
        try {
            // Malformed input throws JSONException here and goes to the 501 path below.
            JSONObject jsonObject = new JSONObject(jsonStr);
            ApiResponse response = new ApiResponse();

            // 0 is passed as the fallback for a missing code or subcode, and that alone makes
            // isSuccess() false.
            response.setCode(JsonUtils.optInt(jsonObject, "code", 0));
            response.setSubcode(JsonUtils.optInt(jsonObject, "subcode", 0));
            response.setStatus(JsonUtils.optString(jsonObject, "status"));

            // When JsonUtils.optJSONObject returns null, result_set is left null rather than set
            // to an empty map.
            JSONObject resultSetJson = JsonUtils.optJSONObject(jsonObject, "result_set");
            if (resultSetJson != null) {
                Map<String, Map<String, FunctionConfig>> resultSet = parseResultSet(resultSetJson);
                response.setResult_set(resultSet);
            }

            return response;
        } catch (JSONException e) {
            LogHelper.e("Failed to parse ApiResponse from JSON: " + e.getMessage());
            // The substitute response carries the parse message in status and has no result_set.
            return new ApiResponse(501, 0, "Parse error: " + e.getMessage(), null);
        }
    }

    /**
     * 解析result_set
     */
    private static Map<String, Map<String, FunctionConfig>> parseResultSet(JSONObject resultSetJson)
            throws JSONException {
        Map<String, Map<String, FunctionConfig>> resultSet = new HashMap<>();

        Iterator<String> sdkIds = resultSetJson.keys();
        while (sdkIds.hasNext()) {
            String sdkId = sdkIds.next();
            // getJSONObject throws if any SDK or function value is not an object. One bad entry
            // therefore fails the whole parse into the 501 response instead of being skipped.
            JSONObject functionsJson = resultSetJson.getJSONObject(sdkId);

            Map<String, FunctionConfig> functions = new HashMap<>();
            Iterator<String> functionNames = functionsJson.keys();
            while (functionNames.hasNext()) {
                String functionName = functionNames.next();
                JSONObject functionJson = functionsJson.getJSONObject(functionName);
                FunctionConfig config = FunctionConfig.fromJson(functionJson);
                functions.put(functionName, config);
            }

            resultSet.put(sdkId, functions);
        }

        return resultSet;
    }

    // ==================== 内部类 ====================

    /**
     * 功能配置信息
     */
    public static class FunctionConfig {

        /**
         * Each Boolean is null when its key was absent from the reply. The boolean helpers below
         * treat null the same as false.
         */
        private Boolean enabled;  // null 表示未配置
        private String extra;
        private Boolean overlay;  // 是否覆盖产品开关
        private Boolean is_selected_for_gray_release;  // 是否被选中灰度

        public FunctionConfig() {
        }

        public FunctionConfig(String extra, Boolean overlay, Boolean is_selected_for_gray_release, Boolean enabled) {
            this.extra = extra;
            this.overlay = overlay;
            this.is_selected_for_gray_release = is_selected_for_gray_release;
            this.enabled = enabled;
        }

        // ==================== Getter/Setter ====================

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        public String getExtra() {
            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public Boolean getOverlay() {
            return overlay;
        }

        public void setOverlay(Boolean overlay) {
            this.overlay = overlay;
        }

        public Boolean getIs_selected_for_gray_release() {
            return is_selected_for_gray_release;
        }

        public void setIs_selected_for_gray_release(Boolean is_selected_for_gray_release) {
            this.is_selected_for_gray_release = is_selected_for_gray_release;
        }

        // ==================== 便捷方法 ====================

        /**
         * 判断云端是否有显式配置 enabled 字段
         *
         * <p>用于区分"云端明确关闭"和"未配置"两种情况</p>
         *
         * @return true 表示云端已配置 enabled，false 表示未配置
         */
        public boolean hasEnabled() {
            return this.enabled != null;
        }

        /**
         * 判断是否启用
         */
        public boolean isEnabled() {
            // Null and false both give false here. Use hasEnabled() to tell "not configured" from
            // "explicitly off".
            return Boolean.TRUE.equals(enabled);
        }

        /**
         * 判断是否覆盖产品开关
         */
        public boolean shouldOverrideProductSwitch() {
            return Boolean.TRUE.equals(overlay);
        }

        /**
         * 判断是否被选中灰度
         */
        public boolean isSelectedForGrayRelease() {
            return Boolean.TRUE.equals(is_selected_for_gray_release);
        }

        /**
         * 从JSON解析
         */
        public static FunctionConfig fromJson(JSONObject jsonObject) {
            FunctionConfig config = new FunctionConfig();
            config.setExtra(JsonUtils.optString(jsonObject, "extra"));
            // 解析 overlay 字段
            if (jsonObject.has("overlay")) {
                // has() is checked first so a missing key stays null. A present value that
                // optBoolean cannot read as a boolean becomes false, not null.
                config.setOverlay(jsonObject.optBoolean("overlay"));
            } else {
                config.setOverlay(null);
            }
            // 解析 is_selected_for_gray_release 字段
            if (jsonObject.has("is_selected_for_gray_release")) {
                config.setIs_selected_for_gray_release(jsonObject.optBoolean("is_selected_for_gray_release"));
            } else {
                config.setIs_selected_for_gray_release(null);
            }
            // 解析 enabled 字段
            if (jsonObject.has("enabled")) {
                // Same rule as overlay: present means true or false, absent means null, and
                // hasEnabled() reports which case applies.
                config.setEnabled(jsonObject.optBoolean("enabled"));
            } else {
                config.setEnabled(null);  // 未配置
            }
            return config;
        }
    }
}
