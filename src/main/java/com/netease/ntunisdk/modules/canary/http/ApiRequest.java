/*
 * Holds the fields of a configuration-pull request and turns them into two shapes: a JSON body
 * from toJsonString() and a flat map from toSignParams() for signing. Both skip null fields. Both
 * turn sdk_set into an object keyed by the map's keys, with each value built by
 * SdkConfig.toJson(). The outputs differ in two ways. base_version appears only in the JSON, and
 * only when non-empty. In the sign map, sdk_set is a JSON string rather than a nested object.
 * Setters store values without checks, so the fields must be filled before either conversion is
 * called.
 */
package com.netease.ntunisdk.modules.canary.http;

import com.netease.ntunisdk.modules.canary.utils.JsonUtils;
import com.netease.ntunisdk.modules.canary.utils.LogHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置拉取API请求参数
 */
public class ApiRequest {

    private String udid;
    private String platform;
    private String app_channel;
    private String packagename;
    private String base_version;
    /**
     * Its keys become the keys of the "sdk_set" object in both outputs.
     */
    private Map<String, SdkConfig> sdk_set;

    public ApiRequest() {
    }

    public ApiRequest(String udid, String platform, String app_channel,
                      String packagename, String base_version,
                      Map<String, SdkConfig> sdk_set) {
        this.udid = udid;
        this.platform = platform;
        this.app_channel = app_channel;
        this.packagename = packagename;
        this.base_version = base_version;
        // The map is stored by reference, so later changes to the caller's map show up in the next
        // conversion.
        this.sdk_set = sdk_set;
    }

    // ==================== Getter/Setter ====================

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getApp_channel() {
        return app_channel;
    }

    public void setApp_channel(String app_channel) {
        this.app_channel = app_channel;
    }

    /**
     * The accessor name differs from the field, but the JSON key stays "packagename".
     */
    public String getPackageName() {
        return packagename;
    }

    public void setPackageName(String packagename) {
        this.packagename = packagename;
    }

    public String getBase_version() {
        return base_version;
    }

    public void setBase_version(String base_version) {
        this.base_version = base_version;
    }

    public Map<String, SdkConfig> getSdk_set() {
        return sdk_set;
    }

    public void setSdk_set(Map<String, SdkConfig> sdk_set) {
        this.sdk_set = sdk_set;
    }

    // ==================== 转换方法 ====================

    /**
     * 转换为JSON字符串
     */
    public String toJsonString() {
        try {
            JSONObject jsonObject = new JSONObject();

            if (udid != null) {
                jsonObject.put("udid", udid);
            }
            if (platform != null) {
                jsonObject.put("platform", platform);
            }
            if (app_channel != null) {
                jsonObject.put("app_channel", app_channel);
            }
            if (packagename != null) {
                jsonObject.put("packagename", packagename);
            }
            // Only this field is also skipped when empty. The other string fields are sent even as
            // "".
            if (base_version != null && !base_version.isEmpty()) {
                jsonObject.put("base_version", base_version);
            }

            if (sdk_set != null && !sdk_set.isEmpty()) {
                JSONObject sdkSetJson = new JSONObject();
                for (Map.Entry<String, SdkConfig> entry : sdk_set.entrySet()) {
                    // A null SdkConfig value throws here, and the catch below then turns the whole
                    // request into "{}".
                    sdkSetJson.put(entry.getKey(), entry.getValue().toJson());
                }
                jsonObject.put("sdk_set", sdkSetJson);
            }

            return jsonObject.toString();
        } catch (Exception e) {
            // On any failure the result is the empty object "{}", never a partly filled one.
            LogHelper.e("Failed to convert ApiRequest to JSON: " + e.getMessage());
            return "{}";
        }
    }

    /**
     * 转换为Map（用于签名计算）
     */
    public Map<String, Object> toSignParams() {
        // A HashMap keeps no key order, so any ordering the signature needs has to be applied by
        // whoever consumes this map.
        Map<String, Object> params = new HashMap<>();

        if (udid != null) {
            params.put("udid", udid);
        }
        if (platform != null) {
            params.put("platform", platform);
        }
        if (app_channel != null) {
            params.put("app_channel", app_channel);
        }
        if (packagename != null) {
            params.put("packagename", packagename);
        }
        // base_version is never added here, even when set, so it is outside whatever signature is
        // computed from this map.
        if (sdk_set != null && !sdk_set.isEmpty()) {
            try {
                JSONObject sdkSetJson = new JSONObject();
                for (Map.Entry<String, SdkConfig> entry : sdk_set.entrySet()) {
                    sdkSetJson.put(entry.getKey(), entry.getValue().toJson());
                }
                params.put("sdk_set", sdkSetJson.toString());
            } catch (Exception e) {
                LogHelper.e("Failed to convert sdk_set for signing: " + e.getMessage());
            }
        }

        return params;
    }

    // ==================== 内部类 ====================

    /**
     * SDK配置信息
     */
    public static class SdkConfig {

        /**
         * Both fields may be null, and toJson omits whichever is null.
         */
        private String sdk_version;
        private List<String> function;

        public SdkConfig() {
        }

        public SdkConfig(String sdk_version, List<String> function) {
            this.sdk_version = sdk_version;
            this.function = function;
        }

        public String getSdk_version() {
            return sdk_version;
        }

        public void setSdk_version(String sdk_version) {
            this.sdk_version = sdk_version;
        }

        public List<String> getFunction() {
            return function;
        }

        public void setFunction(List<String> function) {
            this.function = function;
        }

        /**
         * Example: sdk_version "1.2" with a null function list gives {"sdk_version":"1.2"}. A
         * non-null list becomes the array built by JsonUtils.listToJsonArray.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            if (sdk_version != null) {
                jsonObject.put("sdk_version", sdk_version);
            }
            if (function != null) {
                jsonObject.put("function", JsonUtils.listToJsonArray(function));
            }
            return jsonObject;
        }
    }
}
