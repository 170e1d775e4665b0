/*
 * Builds a JSON status report about the app, device and patch state and posts it to a server URL.
 * getRequestJson fills a PostRequestModel from manifest meta-data, device queries, config text and
 * ShareFunc properties, writes most values back as properties, and model2Json turns the model's
 * declared fields into JSON. sendPostRequest moves the work off the main thread and calls
 * doSendPostRequest with fullFixFlag false. Called with fullFixFlag true, doSendPostRequest skips
 * a report identical to the last successful one within a day, using the local "reported" file that
 * hasReported reads and recordReport writes, then reports so status and runs the fallback steps.
 * Status 11 reports add timing fields and a retry record.
 */
package com.netease.ntunisdk.unifix.model;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.unifix.StringBuilders;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.hdpsv2.cps.ApkChannelTool;
import com.netease.ntunisdk.unifix.util.SoFixUtils;
import com.netease.ntunisdk.unifix.util.TimeConsumedRetry;
import com.netease.ntunisdk.unifix.util.TimeStatistics;
import com.netease.ntunisdk.unifix.util.FallbackReporter;
import com.netease.ntunisdk.unifix.util.HttpUtils;
import com.netease.ntunisdk.unifix.util.CrashReportUploader;
import com.netease.ntunisdk.unifix.util.LitePackageDetector;
import com.netease.ntunisdk.unifix.util.UniFixUtils;
import com.netease.ntunisdk.unifix.util.UniFixLog;
import com.netease.ntunisdk.unifix.util.VerifyInfoUtils;
import com.netease.ntunisdk.unifix.util.EbChecker;
import com.netease.ntunisdk.unifix.util.FallbackLauncher;
import com.netease.ntunisdk.unifix.util.CipherUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.ShareReflectUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.DataInstallIdUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.FileProcessingUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixInfoUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixDataFiles;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostRequestHelper {

    private static final String TAG = "PostRequestHelper";
    public static final String REPORTED = "reported";
    public static final String REPORTED_CONTENT = "reported_content";
    public static final String REPORTED_TIME = "reported_time";
    /**
     * 24 hours in milliseconds (86,400,000). A launch report identical to the last successful one
     * inside this window is not sent again.
     */
    public static final long REPORT_CD = 1000 * 60 * 60 * 24L;

    private volatile boolean fullFixReportedFlag = true;

    // 单例模式
    private PostRequestHelper() {}
    private static volatile PostRequestHelper instance;
    /**
     * Double-checked locking; the volatile instance field makes sure other threads see a fully
     * built object after the unlocked null check.
     */
    public static PostRequestHelper getInstance() {
        if (instance == null) {
            synchronized (PostRequestHelper.class) {
                if (instance == null) {
                    instance = new PostRequestHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true only when the record file can be read, its time is within REPORT_CD, and the
     * new report matches the stored content once per-request fields are blanked. Any failure, such
     * as a missing key or bad JSON, returns false, so the report is sent.
     */
    private boolean hasReported(Context context, String newJson) {
        try {
            String dir = UniFixUtils.getDir(context);
            File jsonFile = new File(dir, REPORTED);
            JSONObject jsonObject = FileProcessingUtils.readJsonObject(jsonFile);
            if (jsonObject == null) {
                return false;
            }
            // getLong throws when the key is missing; the catch below turns that into false.
            long savedReportedTime = jsonObject.getLong(REPORTED_TIME);
            long requestTime = System.currentTimeMillis();
            // Example: saved at T and checked at T plus 25 hours gives 90,000,000 ms, which is
            // more than 86,400,000, so the record is stale and the report is sent.
            if ((requestTime - savedReportedTime) > REPORT_CD) {
                return false;
            }
            JSONObject reportedContent = jsonObject.getJSONObject(REPORTED_CONTENT);
            JSONObject newReport = new JSONObject(newJson);
            // These are the same six fields recordReport blanks, so values that change on every
            // request do not defeat the match. The two lists must stay identical.
            newReport.put("language", "");
            newReport.put("net_type", "");
            newReport.put("ip", "");
            newReport.put("encrypted_ip", "");
            newReport.put("transid", "");
            newReport.put("unix_milli", 0);
            newJson = newReport.toString();
            // The comparison is on serialized text, so key order matters too. Both sides are
            // parsed from getRequestJson output with the same keys overwritten in the same order.
            if (newJson.equals(reportedContent.toString())) {
                return true;
            }
        } catch (Exception e) {
            if (UniFixLog.enabled) {
                e.printStackTrace();
            }
            UniFixLog.error(TAG, "hasReported -> e: " + e);
        }

        return false;
    }

    /**
     * Copies every declared field of the model into JSON under its own field name, so renaming a
     * model field changes the key sent to the server. A null field matches no instanceof branch
     * and is dropped. Primitive fields come back boxed, so int, boolean and long fields reach the
     * Integer, Boolean and Long branches. Fields of any other type are skipped.
     */
    private JSONObject model2Json(PostRequestModel model) {
        JSONObject jsonObject = new JSONObject();
        Class<?> modelClass = model.getClass();
        Field[] fields = modelClass.getDeclaredFields();
        for(Field field : fields){
            field.setAccessible(true);
            try {
                if(field.get(model) instanceof String){

                    String value = (String) field.get(model);

                    // Any other String is sent only when non-empty. This key is sent even when
                    // empty.
                    if("resource_characteristics".equals(field.getName())){
                        //"resource_characteristics"字段时，无论是否为空字符串，都保留
                        jsonObject.put(field.getName(), value);
                    }else if(!TextUtils.isEmpty(value)){
                        jsonObject.put(field.getName(), value);
                    }

                }else if(field.get(model) instanceof Integer){

                    int value = (int) field.get(model);

                    // -2 is the only integer left out. -1 and 0 are still sent, so a
                    // patch_result_code of -1 appears in the JSON.
                    if(value != -2){
                        jsonObject.put(field.getName(), value);
                    }

                }else if(field.get(model) instanceof JSONArray){

                    Object value = field.get(model);
                    if(value != null){
                        jsonObject.put(field.getName(), value);
                    }
                }else if(field.get(model) instanceof Boolean) {
                    Object value = field.get(model);
                    if(value != null) {
                        jsonObject.put(field.getName(), value);
                    }
                }else if (field.get(model) instanceof Long) {
                    Object value = field.get(model);
                    if(value != null) {
                        jsonObject.put(field.getName(), value);
                    }
                }
            } catch (Exception e) {
                // A failure is caught per field, so one bad field drops only its own key and the
                // loop goes on.
                UniFixLog.error(TAG,"model2Json Exception : " + e);
            }

        }

        return jsonObject;
    }

    /**
     * Stores what was sent and when, but only when the server reply parses as JSON with code 200.
     * A reply that is not JSON throws, is caught, and records nothing.
     */
    private void recordReport(String result, Context context, String json) {
        try {
            // doSendPostRequest passes "-1" when hasReported skipped the send. Returning here
            // keeps the old timestamp, so the one-day window counts from the last real successful
            // send.
            if (TextUtils.isEmpty(result) || "-1".equals(result)) {
                return;
            }
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code");
            if (code == 200) {
                // 将已经上报的内容记录在本地文件
                String dir = UniFixUtils.getDir(context);
                File jsonFile = new File(dir, REPORTED);
                JSONObject recordedJson = new JSONObject();
                recordedJson.put(REPORTED_TIME, System.currentTimeMillis());
                JSONObject recordedContent = new JSONObject(json);
                // Blank exactly the fields hasReported blanks, or stored content never equals a
                // later report.
                recordedContent.put("language", "");
                recordedContent.put("net_type", "");
                recordedContent.put("ip", "");
                recordedContent.put("encrypted_ip", "");
                recordedContent.put("transid", "");
                recordedContent.put("unix_milli", 0);
                recordedJson.put(REPORTED_CONTENT, recordedContent);
                FileProcessingUtils.writeJsonObject(jsonFile, recordedJson);
            }
        } catch (Exception ec) {
            if (UniFixLog.enabled) {
                ec.printStackTrace();
            }
            UniFixLog.error(TAG, "recordReport -> e: " + ec);
        }
    }

    /**
     * The trailing fullFixFlag and notUpdateReason go into getRequestJson's varargs.
     * getRequestJson reads objects[0] as its overlay flag and objects[1] as not_update_reason,
     * with updateFilterCode fixed at -1.
     */
    public void doSendPostRequest(final Context context, String urlString, int status, int newApkVersionCode, boolean fullFixFlag, int notUpdateReason){
        try {

            UniFixLog.info(TAG, "doSendPostRequest launchReport: " + fullFixFlag);
            UniFixLog.info(TAG, "doSendPostRequest thread name: " + Thread.currentThread().getName());
            // An empty or null URL returns before anything else, crash upload included.
            if("".equals(urlString) || TextUtils.isEmpty(urlString)){
                return;
            }
            String configStr = VerifyInfoUtils.getConfigInfo(context);
            String json = getRequestJson(//组装上报参数
                    context, configStr, status, newApkVersionCode, -1,
                    fullFixFlag, notUpdateReason);
            String result;

            // Crash upload runs before the branch and before the duplicate check, so it runs even
            // when the status report itself is skipped.
            CrashReportUploader.reportCrashesToServer(context, json, urlString);

            if (fullFixFlag) {
                // Each step below has its own try so a failure in one does not stop the so reports
                // or the fallback calls.
                try {
                    // 单独捕获异常, 避免单个上报异常, 影响到其他上报
                    if (hasReported(context, json)) {
                        UniFixLog.debug(TAG, "hasReported: true");
                        result = "-1";
                    } else {
                        UniFixLog.debug(TAG, "hasReported: false");
                        result = HttpUtils.sendPostData(urlString, json, null);
                    }
                    recordReport(result, context, json);
                } catch (Exception ec) {
                    if (UniFixLog.enabled) {
                        ec.printStackTrace();
                    }
                    UniFixLog.error(TAG, "doSendPostRequest -> e: " + ec);
                }

                try {
                    // Loads SoUpdateFlag by name through the context class loader without
                    // initializing it, then reads its static fields through reflection. Any
                    // reflection or unboxing failure falls into this block's catch and skips only
                    // this step.
                    Class<?> soUpdateFlagClazz = Class.forName(  //主进程反射读取合入的标记
                            "com.netease.ntunisdk.unifix_hotfix_library.util.SoUpdateFlag", false, context.getClassLoader());
                    final Field soUpdateFlag = ShareReflectUtil.findField(soUpdateFlagClazz, "soUpdateFlag");
                    final Field oldSoVersionCodeFlag = ShareReflectUtil.findField(soUpdateFlagClazz, "soVersionCodeOld");
                    final Field newSoVersionCodeFlag = ShareReflectUtil.findField(soUpdateFlagClazz, "soVersionCode");
                    boolean flag = (boolean) soUpdateFlag.get(null);
                    int oldSoVersionCode = (int) oldSoVersionCodeFlag.get(null);
                    int soVersionCode = (int) newSoVersionCodeFlag.get(null);
                    UniFixLog.info(TAG, "flag: " + flag + " soFixSuccessFlagFlag: " + SoFixUtils.ready);
                    // SoFixUtils.ready is cleared before the async report starts, so a repeat call
                    // does not send status 3 again unless ready is set to true once more.
                    if (soUpdateFlag.get(null) != null && (boolean) soUpdateFlag.get(null) && SoFixUtils.ready) {
                        SoFixUtils.ready = false;
                        SoFixUtils.reportSoStatusAsync(context, 3, oldSoVersionCode, soVersionCode, -1, -1, -1);
                    }
                } catch (Exception ec) {
                    if (UniFixLog.enabled) {
                        ec.printStackTrace();
                    }
                    UniFixLog.error(TAG, "doSendPostRequest -> e: " + ec);
                }

                try { //主进程运行的数据
                    // Starts from the stored version_code property. If the so config holds
                    // so_version_code, that value wins. It is stored as current_so_version and
                    // reported with status 0 as both the old and the new code.
                    int patchResultCode = ShareFunc.getPropInt("version_code", 0);
                    Object soVersionCodeValue = UniFixSoUtils.getSoConfigInfoByKey(context, "so_version_code");
                    if (soVersionCodeValue != null) {
                        patchResultCode = (int) soVersionCodeValue;
                    }
                    UniFixLog.info(TAG, "current running soVersionCode: " + patchResultCode);
                    ShareFunc.setPropInt("current_so_version", patchResultCode);
                    SoFixUtils.reportSoStatus(context, 0, patchResultCode, patchResultCode, -1, -1);
                } catch (Exception ec) {
                    if (UniFixLog.enabled) {
                        ec.printStackTrace();
                    }
                    UniFixLog.error(TAG, "doSendPostRequest -> e: " + ec);
                }
                // These run on every full-fix call after the so steps, whether the main report was
                // sent or skipped as a duplicate.
                FallbackLauncher.prepareFallback(context);
                FallbackLauncher.finishFallback(context);
                FallbackReporter.retryFailedFallbackReport(context);
            } else {
                // A status 11 report gets a retry record prepared before the send. It is marked
                // done only when the reply is non-empty and not "-1", so a failed send leaves it
                // unmarked. Any other status is sent once with no retry.
                if (status == 11) {
                    File retryRecordFile = TimeConsumedRetry.prepare(
                            context, urlString, json, TimeStatistics.getFullStatus());
                    result = HttpUtils.sendPostData(urlString, json, null);
                    if (!TextUtils.isEmpty(result) && !"-1".equals(result)) {
                        TimeConsumedRetry.markDone(retryRecordFile);
                    }
                } else {
                    result = HttpUtils.sendPostData(urlString, json, null);
                }
            }

        } catch (Exception e) {
            // Every failure is swallowed here, so callers never learn whether the report went out.
            e.printStackTrace();
        }


    }

    /**
     * is_unifix comes from the config when config text is given, otherwise from the stored
     * property. If it is 0, the installed app's version code is used. If it is non-zero and config
     * is present, the stored version_code is kept, and only when that is 0 is new_apk_version_code
     * read from the config. Example: stored 0 and config 120 gives 120, which is saved. Later
     * calls keep 120 even if the config changes.
     */
    public int getPresentVersionCode(String configInfo, Context context) {
        int is_unifix = ShareFunc.getPropInt("is_unifix", 0);
        if (!TextUtils.isEmpty(configInfo)) {
            is_unifix = VerifyInfoUtils.getIntAttribute("is_unifix", configInfo, 0);
        }
        ShareFunc.setPropInt("is_unifix", is_unifix);
        int version_code = ShareFunc.getPropInt("version_code", 0);
        if(is_unifix == 0){
            version_code = UniFixUtils.getAppVersionCode(context);
        }else{
            if(!"".equals(configInfo) && !TextUtils.isEmpty(configInfo)){
                if(version_code == 0){
                    version_code = VerifyInfoUtils.getIntAttribute("new_apk_version_code", configInfo, 0);
                }
            }else{
                version_code = UniFixUtils.getAppVersionCode(context);
            }
        }
        ShareFunc.setPropInt("version_code", version_code);
        return version_code;
    }

    /**
     * 获取上传信息的json
     * @param context
     * @param configInfo
     * @param status
     * @param newApkVersionCode
     * @param updateFilterCode
     * @param objects
     */
    public String getRequestJson(Context context, String configInfo, int status, int newApkVersionCode, int updateFilterCode, Object... objects){
        // Each value is set on the model and also written to a ShareFunc property, so other code
        // reading those properties sees the latest report values. The model becomes the JSON
        // through model2Json. For status 11, TimeStatistics fields are added after that step.
        UniFixLog.info(TAG, "getRequestJson -> " + Thread.currentThread().getName());
        PostRequestModel postRequestModel = new PostRequestModel();
        ShareFunc.setPropInt("unifix_version_code", newApkVersionCode);
        postRequestModel.setUnifix_version_code(newApkVersionCode);

        String project = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_PROJECT");
        ShareFunc.setPropStr("project", project);
        postRequestModel.setProject(project);

        String appkey = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_APP_KEY");
        ShareFunc.setPropStr("appkey", appkey);
        postRequestModel.setAppkey(appkey);

        String brand = UniFixUtils.getDeviceBrand();
        ShareFunc.setPropStr("brand", brand);
        postRequestModel.setBrand(brand);

        String model = UniFixUtils.getSystemModel();
        ShareFunc.setPropStr("model", model);
        postRequestModel.setModel(model);

        String device_id = UniFixUtils.getAndroidId(context);
        ShareFunc.setPropStr("device_id", device_id);
        postRequestModel.setDevice_id(device_id);
        postRequestModel.setCurrent_device_id(UniFixUtils.getCurrentAndroidId());

        String channel_id = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_CHANNEL_ID");
        ShareFunc.setPropStr("channel_id", channel_id);
        postRequestModel.setChannel_id(channel_id);

        String language = UniFixUtils.getSystemLanguage();
        ShareFunc.setPropStr("language", language);
        postRequestModel.setLanguage(language);

        // net_type is only read from the stored property, default 1. It is not measured here.
        int net_type = ShareFunc.getPropInt("net_type", 1);
        postRequestModel.setNet_type(net_type);

        String bundle_identifier = UniFixUtils.getAppPackageName(context);

        ShareFunc.setPropStr("bundle_identifier", bundle_identifier);
        postRequestModel.setBundle_identifier(bundle_identifier);

        //UnifixDeviceId
        String unifix_device_id = ShareFunc.getPropStr("unifix_device_id", "");
        // Derived once from a hash of device_id, package name and debug suffix, then cached. Later
        // calls reuse the cached value even if those inputs change.
        if(TextUtils.isEmpty(unifix_device_id)){
            unifix_device_id = UniFixUtils.getHashHex(device_id + bundle_identifier + UniFixUtils.getDebugSuffix(context));
            ShareFunc.setPropStr("unifix_device_id", unifix_device_id);
        }

        postRequestModel.setUnifix_device_id(unifix_device_id);

        String system_level = UniFixUtils.getSystemVersion();
        ShareFunc.setPropStr("system_level", system_level);
        postRequestModel.setSystem_level(system_level);

        // A fixed SDK level string, rewritten to the property on every call.
        String unifix_level = "1.6.2";
        ShareFunc.setPropStr("unifix_level", unifix_level);
        postRequestModel.setUnifix_level(unifix_level);

        // Both codes default to -1 when the property is missing. Since only -2 is dropped, the key
        // is still sent.
        int patchResultCode = ShareFunc.getPropInt("patch_result_code", -1);
        postRequestModel.setPatch_result_code(patchResultCode);

        int diffDownloadCode = ShareFunc.getPropInt("diff_download_code", -1);
        postRequestModel.setDiff_download_code(diffDownloadCode);

        // Same rule as getPresentVersionCode: config text overrides the stored property.
        int is_unifix = ShareFunc.getPropInt("is_unifix", 0);
        if (!TextUtils.isEmpty(configInfo)) {
            is_unifix = VerifyInfoUtils.getIntAttribute("is_unifix", configInfo, 0);
        }

        int is_unifix_overlay = 0;
        int overlayInstallVersionCode = 0;
        // 判断文件是否存在
        String dirPath = UniFixInfoUtil.getUniFixDir(context);
        // Marks an overlay install when unifixOther.info holds a non-zero
        // overlay_install_version_code equal to the installed version code. Example: recorded 120
        // and installed 120 gives 1; installed 119 gives 0. A missing directory or non-JSON file
        // leaves 0.
        if (new File(dirPath).exists()) {
            String otherInfo = UniFixInfoUtil.getFileInfo(StringBuilders.newBuilder(dirPath)
                    .append(File.separator).append("unifixOther.info").toString());
            if (UniFixInfoUtil.isJson(otherInfo)) {
                overlayInstallVersionCode = UniFixInfoUtil.getIntAttribute("overlay_install_version_code", otherInfo, 0);
                if (overlayInstallVersionCode != 0) {
                    int appVersionCode = UniFixInfoUtil.getVersionCode(context);
                    UniFixLog.info(TAG, "tryLoadPatchFilesInternal: overlayInstallVersionCode: " + overlayInstallVersionCode + ", appVersionCode: " + appVersionCode);
                    if (appVersionCode == overlayInstallVersionCode) {
                        // overlay方式已经安装成功，更新对应字段
                        is_unifix_overlay = 1;
                    }
                }
            }
        }
        
        ShareFunc.setPropInt("is_unifix_overlay", is_unifix_overlay);
        postRequestModel.setIsUnifixOverlay(is_unifix_overlay);
        UniFixLog.info(TAG, "is_unifix_overlay state: " + is_unifix_overlay);
        ShareFunc.setPropInt("is_unifix", is_unifix);
        postRequestModel.setIs_unifix(is_unifix);

        // getPresentVersionCode works out is_unifix again by the same rule and saves version_code
        // itself. The write below stores the same value again.
        int version_code = getPresentVersionCode(configInfo, context);

        ShareFunc.setPropInt("version_code", version_code);
        postRequestModel.setVersion_code(version_code);

        // Follows the version code rule. With is_unifix non-zero and config present, a stored name
        // is kept and new_apk_version_name is read only when the stored name is empty.
        String version_name = ShareFunc.getPropStr("version_name", "");
        if(is_unifix == 0){
            version_name = UniFixUtils.getAppVersionName(context);
        }else{
            if(!"".equals(configInfo) && !TextUtils.isEmpty(configInfo)){
                if("".equals(version_name)){
                    version_name = VerifyInfoUtils.getStringAttribute("new_apk_version_name", configInfo, "");
                }
            }else{
                version_name = UniFixUtils.getAppVersionName(context);
            }
        }
        ShareFunc.setPropStr("version_name", version_name);
        postRequestModel.setVersion_name(version_name);

        // Base fields always describe the installed package, whatever is_unifix says.
        int base_version_code = UniFixUtils.getAppVersionCode(context);
        ShareFunc.setPropInt("old_apk_version_code", base_version_code);
        ShareFunc.setPropInt("base_version_code", base_version_code);
        postRequestModel.setBase_version_code(base_version_code);

        String base_version_name = UniFixUtils.getAppVersionName(context);
        ShareFunc.setPropStr("old_apk_version_name", base_version_name);
        ShareFunc.setPropStr("base_version_name", base_version_name);
        postRequestModel.setBase_version_name(base_version_name);

        String server_name = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_SERVER_NAME");
        // A stored server_name overrides the manifest value; the manifest value is only the
        // default.
        String tempServerName = ShareFunc.getPropStr("server_name", server_name);
        if(!tempServerName.equals(server_name)){
            server_name = tempServerName;
        }
        ShareFunc.setPropStr("server_name", server_name);
        postRequestModel.setServer_name(server_name);

        // The IP is fetched only when no cached value exists, then cached. The encrypted form is
        // set when encryption returns a non-empty string; otherwise the plain IP is set. Only one
        // of the two is set here.
        String ip = ShareFunc.getPropStr("ip", "");
        if("".equals(ip)){
            ip = UniFixUtils.getNetIp();
        }
        ShareFunc.setPropStr("ip", ip);
        String encryptedIp = CipherUtil.encrypt(ip);
        if (TextUtils.isEmpty(encryptedIp)) {
            postRequestModel.setIp(ip);
        } else {
            postRequestModel.setEncrypted_ip(encryptedIp);
        }

        //一些额外的参考信息
        postRequestModel.setUpdateFilterCode(updateFilterCode);
        ShareFunc.setPropInt("record_unifix_status", status);
        postRequestModel.setUnifix_status(status);

        //package type
        int isCpsApk = ShareFunc.getPropInt("is_cps_apk", -1);
        UniFixLog.info(TAG, "getRequestJson isCps : " + isCpsApk);
        if (isCpsApk == -1) {
            isCpsApk = 0;
            try {
                String oldApkPath = UniFixDataFiles.getBaseApkPath(context);
                UniFixLog.info(TAG, "getRequestJson oldApkPath : " + oldApkPath);
                String channel = ApkChannelTool.readChannel(new File(oldApkPath));
                if (!TextUtils.isEmpty(channel)) {
                    isCpsApk = 1;
                    ShareFunc.setPropStr("cps_channel", channel);
                } else {
                    isCpsApk = 0;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                UniFixLog.error(TAG, "getRequestJson IOException : " + e.getMessage() + " | extract channel failed");
            }
        }
        ShareFunc.setPropInt("is_cps_apk", isCpsApk);
        postRequestModel.setIs_cps_apk(isCpsApk);

        //base apk abis
        postRequestModel.setBase_apk_abi_list(UniFixUtils.getInstalledApkAbis(context));

        // eb is set only when enabled; otherwise the model's own value stays.
        if (EbChecker.ebEnabled) {
            postRequestModel.setEb(true);
        }

        postRequestModel.setTransid(UniFixUtils.getTransid());
        postRequestModel.setUnix_milli(System.currentTimeMillis());
        postRequestModel.setInstall_id(DataInstallIdUtil.getInstallId(context));
        postRequestModel.setData_id(DataInstallIdUtil.getDataId(context));
        postRequestModel.setApp_channel(SdkMgr.getInst().getAppChannel());
        String resourceCharacteristics = ShareFunc.getPropStr("resource_characteristics", "");
        postRequestModel.setResource_characteristics(resourceCharacteristics);
        postRequestModel.setLite(LitePackageDetector.getLiteFlag(context));


        // When objects[0] is false, the install-mode flags on the model alone are overridden; the
        // properties saved above are not changed. A non-empty apk_download_address means overlay.
        // Otherwise the overlay_installation value in config_info_str decides. With neither, the
        // computed flags stay. A missing or non-Boolean objects[0] throws, and the catch then
        // skips objects[1] and objects[2] as well.
        if(objects != null && objects.length > 0) {
            try {
                // 非启动上报时，根据下载地址和配置确定上报的安装方式
                boolean isUnifixOverlay = (boolean) objects[0];
                if (!isUnifixOverlay) {
                    String downLoadLink = ShareFunc.getPropStr("apk_download_address", "");
                    if (TextUtils.isEmpty(downLoadLink)) {
                        String configInfoStr = ShareFunc.getPropStr("config_info_str");
                        if (!TextUtils.isEmpty(configInfoStr)) {
                            JSONObject jsonObject = new JSONObject(configInfoStr);
                            int overlayInstallationFlag = jsonObject.optInt("overlay_installation");
                            if (overlayInstallationFlag == 1) {
                                postRequestModel.setIsUnifixOverlay(1);
                                postRequestModel.setIs_unifix(0);
                            } else {
                                postRequestModel.setIsUnifixOverlay(0);
                                postRequestModel.setIs_unifix(1);
                            }
                        }
                    } else {
                        postRequestModel.setIsUnifixOverlay(1);
                        postRequestModel.setIs_unifix(0);
                    }
                }

                // Optional extras by position: objects[1] as an Integer not_update_reason and
                // objects[2] as FallbackReportData. Wrong types are ignored.
                if (objects.length > 1 && objects[1] instanceof Integer) {
                    postRequestModel.setNot_update_reason((int) objects[1]);
                }

                if (objects.length > 2 && objects[2] instanceof FallbackReportData) {
                    FallbackReportData reportData = (FallbackReportData) objects[2];
                    postRequestModel.setFallback_scene(reportData.scene);
                    postRequestModel.setFallback_result(reportData.result);
                    postRequestModel.setFallback_action(reportData.action);
                }
            } catch (Throwable t) {
                ThrowableLogger.logThrowable(t, new StringBuilder("getRequestJson objects parse error: "), TAG);
            }
        }

        JSONObject jsonObject = this.model2Json(postRequestModel);
        
        // 如果是全量上报，则把全量的统计信息放到json里面
        if(status == 11) {
            try {
                appendTimeFields(jsonObject);
            } catch (JSONException e) {
                UniFixLog.error(TAG, "appendTimeFields error: " + e.getMessage());
            }
        }
        
        String json = jsonObject.toString();
        // The pretty-printed form with indent 4 is only for the log. The returned string is always
        // the compact form.
        if (UniFixLog.enabled) {
            try {
                json = jsonObject.toString(4);
            } catch (Exception ignore) {
            }
        }
        UniFixLog.info(TAG, "getRequestJson json : " + json);
        return jsonObject.toString();
    }

    /**
     * 将全量修复相关的时间统计放入到全量上报
     * @param result
     * @throws JSONException
     */
    private void appendTimeFields(JSONObject result) throws JSONException {
        // Copies the static TimeStatistics values. The three durations come from its getters, not
        // from subtracting here.
        result.put("success", TimeStatistics.fullSuccess);
        result.put("only_download", TimeStatistics.onlyDownload);

        result.put("diff_download_code", TimeStatistics.diffDownloadCode);
        result.put("patch_result_code", TimeStatistics.patchResultCode);
        result.put("download_start", TimeStatistics.downloadStartTime);
        result.put("download_end", TimeStatistics.downloadEndTime);

        result.put("download_time_consumed", TimeStatistics.getDownloadDuration());
        result.put("patch_start", TimeStatistics.patchStartTime);
        result.put("patch_end", TimeStatistics.patchEndTime);
        result.put("patch_time_consumed", TimeStatistics.getPatchDuration());
        result.put("all_time_consumed", TimeStatistics.getTotalFullDuration());
    }


    /**
     * Same as the overload below with notUpdateReason set to -1.
     */
    public void sendPostRequest(final Context context, final String urlString, final int status, final int newApkVersionCode){
        sendPostRequest(context, urlString, status, newApkVersionCode, -1);
    }

    public void sendPostRequest(final Context context, final String urlString, final int status, final int newApkVersionCode, final int notUpdateReason){
        try {
            UniFixLog.info(TAG, "sendPostRequest");
            // On the main thread each call starts a new thread so the network work stays off it.
            // Otherwise the work runs on the caller's thread. fullFixFlag is always false here, so
            // these reports are never checked for duplicates.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        doSendPostRequest(context, urlString, status, newApkVersionCode, false, notUpdateReason);
                    }
                }).start();
            } else {
                doSendPostRequest(context, urlString, status, newApkVersionCode, false, notUpdateReason);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
