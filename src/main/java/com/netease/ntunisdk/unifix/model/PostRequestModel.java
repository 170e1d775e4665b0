/*
 * Holds a flat set of string, number, flag and JSON-array values that callers fill through setters
 * and read back through getters. No method validates, converts or derives anything, so each getter
 * returns whatever was last set. Until a setter runs, String and JSONArray fields are null, int
 * and long fields are 0 and the boolean is false, so a reader cannot tell an unset number from an
 * explicit 0. No member is synchronized, so an instance shared between threads needs ordering from
 * outside, for example being fully filled before it is handed over.
 */
package com.netease.ntunisdk.unifix.model;

import org.json.JSONArray;

public class PostRequestModel {

    /**
     * Null until setAppkey is called; no other member ever assigns it.
     */
    private String appkey;
    private String version_name;
    /**
     * Only the int is kept here, separate from version_name; nothing keeps the two consistent with
     * each other.
     */
    private int version_code;
    private String language;
    private String project;
    private String transid;
    private String data_id;
    private int is_cps_apk;
    /*
     *   为当前uniFix版本号
     */
    private int unifix_version_code;
    /*
     *   为当前应用bundleIdentifier
     */
    private String bundle_identifier;
    /**
     * An int rather than a boolean, so any int value is accepted and stored as given.
     */
    private int is_unifix;

    private int is_unifix_overlay;

    private String base_version_name;

    private int base_version_code;

    private String server_name;

    private int patch_result_code;

    /**
     * Starts at 0 like every int field here, so 0 also means that no value was set.
     */
    private int not_update_reason;

    private int diff_download_code;

    private String resource_characteristics;

    private int net_type;

    /*
     *   支持的abi数组
     */
    private JSONArray base_apk_abi_list;

    /**
     * Kept as a long because a millisecond count of the size of current epoch times is far above
     * Integer.MAX_VALUE (2,147,483,647) and would overflow an int.
     */
    private long unix_milli;

    private String device_id;
    private String current_device_id;

    private String unifix_device_id;

    /**
     * The getter for this boolean is named getEb rather than isEb, which matters to any code that
     * finds properties by accessor name.
     */
    private boolean eb;

    private String model;

    private int unifix_status;

    private String unifix_level;

    private String system_level;

    private int update_filter_code;

    // 应用内渠道号
    private String app_channel;

    private String channel_id;

    private String ip;

    private String encrypted_ip;

    private String install_id;

    private int lite;

    private String brand;

    /**
     * The three fallback fields can be set through the setters below, and this class defines no
     * getters for them.
     */
    private int fallback_action;

    private int fallback_result;

    private int fallback_scene;

    public String getApp_channel() {
        return app_channel;
    }

    public String getAppkey() {
        return appkey;
    }

    /**
     * Returns the stored array itself, so edits made through the returned reference change this
     * model's state.
     */
    public JSONArray getBase_apk_abi_list() {
        return base_apk_abi_list;
    }

    public int getBase_version_code() {
        return base_version_code;
    }

    public String getBase_version_name() {
        return base_version_name;
    }

    public String getBrand() {
        return brand;
    }

    public String getBundle_identifier() {
        return bundle_identifier;
    }

    public String getChannel_id() {
        return channel_id;
    }

    public String getCurrent_device_id() {
        return current_device_id;
    }

    public String getData_id() {
        return data_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public int getDiff_download_code() {
        return diff_download_code;
    }

    /**
     * Returns false unless setEb(true) was called.
     */
    public boolean getEb() {
        return eb;
    }

    public String getEncrypted_ip() {
        return encrypted_ip;
    }

    public String getInstall_id() {
        return install_id;
    }

    public String getIp() {
        return ip;
    }

    /**
     * The accessor names use camel case (IsUnifixOverlay) while the field is is_unifix_overlay, so
     * a search by the field-style name will not find them.
     */
    public int getIsUnifixOverlay() {
        return is_unifix_overlay;
    }

    public int getIs_cps_apk() {
        return is_cps_apk;
    }

    public int getIs_unifix() {
        return is_unifix;
    }

    public String getLanguage() {
        return language;
    }

    public int getLite() {
        return lite;
    }

    public String getModel() {
        return model;
    }

    public int getNet_type() {
        return net_type;
    }

    public int getNot_update_reason() {
        return not_update_reason;
    }

    public int getPatch_result_code() {
        return patch_result_code;
    }

    public String getProject() {
        return project;
    }

    public String getResource_characteristics() {
        return resource_characteristics;
    }

    public String getServer_name() {
        return server_name;
    }

    public String getSystem_level() {
        return system_level;
    }

    public String getTransid() {
        return transid;
    }

    public String getUnifix_device_id() {
        return unifix_device_id;
    }

    public String getUnifix_level() {
        return unifix_level;
    }

    public int getUnifix_status() {
        return unifix_status;
    }

    public int getUnifix_version_code() {
        return unifix_version_code;
    }

    public long getUnix_milli() {
        return unix_milli;
    }

    /**
     * Named getUpdateFilterCode rather than after update_filter_code; setUpdateFilterCode pairs
     * with it.
     */
    public int getUpdateFilterCode() {
        return update_filter_code;
    }

    public int getVersion_code() {
        return version_code;
    }

    public String getVersion_name() {
        return version_name;
    }

    public void setApp_channel(String app_channel) {
        this.app_channel = app_channel;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * Stores the caller's reference, not a copy, so later changes the caller makes to that array
     * show through this model.
     */
    public void setBase_apk_abi_list(JSONArray base_apk_abi_list) {
        this.base_apk_abi_list = base_apk_abi_list;
    }

    public void setBase_version_code(int base_version_code) {
        this.base_version_code = base_version_code;
    }

    public void setBase_version_name(String base_version_name) {
        this.base_version_name = base_version_name;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setBundle_identifier(String bundle_identifier) {
        this.bundle_identifier = bundle_identifier;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    public void setCurrent_device_id(String current_device_id) {
        this.current_device_id = current_device_id;
    }

    public void setData_id(String data_id) {
        this.data_id = data_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setDiff_download_code(int diff_download_code) {
        this.diff_download_code = diff_download_code;
    }

    /**
     * Overwrites the default false; there is no separate unset state for this flag.
     */
    public void setEb(boolean eb) {
        this.eb = eb;
    }

    public void setEncrypted_ip(String encrypted_ip) {
        this.encrypted_ip = encrypted_ip;
    }

    public void setFallback_action(int fallback_action) {
        this.fallback_action = fallback_action;
    }

    public void setFallback_result(int fallback_result) {
        this.fallback_result = fallback_result;
    }

    public void setFallback_scene(int fallback_scene) {
        this.fallback_scene = fallback_scene;
    }

    public void setInstall_id(String install_id) {
        this.install_id = install_id;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setIsUnifixOverlay(int is_unifix_overlay) {
        this.is_unifix_overlay = is_unifix_overlay;
    }

    public void setIs_cps_apk(int is_cps_apk) {
        this.is_cps_apk = is_cps_apk;
    }

    public void setIs_unifix(int is_unifix) {
        this.is_unifix = is_unifix;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLite(int lite) {
        this.lite = lite;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNet_type(int net_type) {
        this.net_type = net_type;
    }

    public void setNot_update_reason(int not_update_reason) {
        this.not_update_reason = not_update_reason;
    }

    public void setPatch_result_code(int patch_result_code) {
        this.patch_result_code = patch_result_code;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setResource_characteristics(String resource_characteristics) {
        this.resource_characteristics = resource_characteristics;
    }

    public void setServer_name(String server_name) {
        this.server_name = server_name;
    }

    public void setSystem_level(String system_level) {
        this.system_level = system_level;
    }

    public void setTransid(String transid) {
        this.transid = transid;
    }

    public void setUnifix_device_id(String unifix_device_id) {
        this.unifix_device_id = unifix_device_id;
    }

    public void setUnifix_level(String unifix_level) {
        this.unifix_level = unifix_level;
    }

    public void setUnifix_status(int unifix_status) {
        this.unifix_status = unifix_status;
    }

    public void setUnifix_version_code(int unifix_version_code) {
        this.unifix_version_code = unifix_version_code;
    }

    /**
     * Takes a long so millisecond values are not truncated; an int argument widens without loss.
     */
    public void setUnix_milli(long unix_milli) {
        this.unix_milli = unix_milli;
    }

    public void setUpdateFilterCode(int update_filter_code) {
        this.update_filter_code = update_filter_code;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }
}
