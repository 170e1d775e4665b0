/*
 * Keeps one process-wide canary (gray release) controller that decides, for each registered SDK
 * feature, whether the canary or the default branch runs. The first initialize() validates the
 * identity params, applies the config cached in SharedPreferences to both config maps, computes a
 * device seed and starts an asynchronous POST for fresh config. A successful full fetch refreshes
 * only serverConfigSync, caches the raw response body and notifies listeners on the main thread.
 * serverConfig changes only when the cache is applied or through the per-feature fetch. Feature
 * checks, branch execution and extra lookups read one map or the other, and the log snapshots are
 * held until uploadLogProxy drains them.
 */
package com.netease.ntunisdk.modules.canary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.canary.http.ApiRequest;
import com.netease.ntunisdk.modules.canary.http.ApiResponse;
import com.netease.ntunisdk.modules.canary.http.HttpCallback;
import com.netease.ntunisdk.modules.canary.http.HttpClient;
import com.netease.ntunisdk.modules.canary.http.HttpClientProvider;
import com.netease.ntunisdk.modules.canary.http.HttpMethod;
import com.netease.ntunisdk.modules.canary.http.Response;
import com.netease.ntunisdk.modules.canary.model.Feature;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;
import com.netease.ntunisdk.modules.canary.model.SDKInfo;
import com.netease.ntunisdk.modules.canary.model.ServerFeatureConfig;
import com.netease.ntunisdk.modules.canary.utils.CanaryOverrideResolver;
import com.netease.ntunisdk.modules.canary.utils.FingerprintGenerator;
import com.netease.ntunisdk.modules.canary.utils.LogHelper;
import com.netease.ntunisdk.modules.canary.utils.RegionResolver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * ICanaryControl interface implementation
 */
public class CanaryControlImpl implements ICanaryControl {

    private static final String TAG = "CanaryControl";

    // Guards initialize() and param merging.
    private final Object initLock = new Object();

    /**
     * SharedPreferences file and keys. cacheConfig writes both keys, but loadCachedConfig reads
     * back only the cached config body.
     */
    private static final String PREF_NAME = "canary_control_config";
    private static final String KEY_CACHED_CONFIG = "cached_config";
    private static final String KEY_LAST_UPDATE_TIME = "last_update_time";
    /**
     * volatile so the double-checked locking in getInstance never hands out a reference before the
     * constructor's writes are visible.
     */
    private static volatile CanaryControlImpl instance = null;
    /**
     * Set once in checkAndLoadParams to the application context, so the caller's own context is
     * not the one kept in this long-lived singleton.
     */
    private Context androidContext;

    /**
     * Identity fields are loaded by checkAndLoadParams on the first initialize() and changed later
     * only through mergeParams; gameId, udid and appChannel are required there, clientKey is not.
     */
    private String gameId;
    private String clientKey;
    private String udid;
    private String appChannel;
    private String fingerprint;
    /**
     * Taken only from CanaryOverrideResolver; a 'debug' entry in the init params is logged and
     * discarded.
     */
    private boolean isDebug;
    private String baseUrl;
    /**
     * Always in 0..99 once computed; it stays at the int default of 0 until computeDeviceSeed
     * first runs.
     */
    private int deviceSeed;
    private String baseVersion;
    
    // Android-specific fields
    private String platform;
    /**
     * Falls back to the application's package name when the param is absent or empty.
     */
    private String packageName;
    
    // Environment name resolved via CanaryOverrideResolver at initialize();
    // appended to get_sdk_config_info only when non-empty.
    private String envName = "";
    /**
     * Null until the first initialize(), so cacheConfig and loadCachedConfig depend on that call
     * having run.
     */
    private SharedPreferences preferences;
    
    // SDK registry and config storage
    private final Map<String, SDKInfo> sdkRegistry = new ConcurrentHashMap<>();
    /**
     * Config read by isFeatureEnabled and getFeatureExtra. It is filled from the cache at cold
     * start and afterwards changed only by updateSpecificConfig, so a full fetch does not change
     * what these readers see.
     */
    private final Map<String, Map<String, ServerFeatureConfig>> serverConfig = new ConcurrentHashMap<>();
    
    // Dual-cache for config separation
    private final Map<String, Map<String, ServerFeatureConfig>> serverConfigSync = new ConcurrentHashMap<>();
    
    /**
     * Serialises every rebuild or per-feature write of the two config maps, and the local log
     * snapshot. Readers on the ConcurrentHashMaps do not take it.
     */
    private final Object configLock = new Object();
    
    // Ensures the cold-start work (applying cache, kicking the first config fetch) runs exactly once.
    private final AtomicBoolean coldStartDone = new AtomicBoolean(false);
    
    // Log data for local and remote logging
    private volatile JSONObject localLogData;

    // Config update listeners
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so the notification loop posted to the main thread iterates a snapshot and
     * listeners can add or remove themselves while it runs.
     */
    private final Set<ConfigUpdateListener> configUpdateListeners = new CopyOnWriteArraySet<>();
    /**
     * Gets one canary_remote entry on each successful fetch and is emptied only by uploadLogProxy,
     * so it grows until logs are uploaded.
     */
    private final ConcurrentLinkedQueue<JSONObject> remoteLogQueue = new ConcurrentLinkedQueue<>();

    // Private constructor for singleton
    private CanaryControlImpl() {}

    /**
     * Get singleton instance
     * @return CanaryControlImpl instance
     */
    protected static CanaryControlImpl getInstance() {
        // First check without a lock keeps the common path cheap; the second check inside the
        // class lock stops two threads from each creating an instance.
        if (instance == null) {
            synchronized (CanaryControlImpl.class) {
                if (instance == null) {
                    instance = new CanaryControlImpl();
                }
            }
        }
        // The same instance is returned on every call.
        return instance;
    }

    /**
     * Build API request from registered SDKs
     */
    private ApiRequest buildApiRequest() {
        // Builds the POST body from the current registry: each registered SDK name maps to its
        // version and the keys of all its features.
        try {
            ApiRequest request = new ApiRequest();
            request.setUdid(udid);
            request.setPlatform(platform);
            request.setApp_channel(appChannel);
            request.setPackageName(packageName);
            request.setBase_version(baseVersion);

            // Keyed by SDK name, so each registry entry yields exactly one SdkConfig.
            Map<String, ApiRequest.SdkConfig> sdkSet = new HashMap<>();

            for (Map.Entry<String, SDKInfo> entry : sdkRegistry.entrySet()) {
                String sdkName = entry.getKey();
                SDKInfo sdkInfo = entry.getValue();

                List<String> enabledFunctions = new ArrayList<>();
                // Only feature keys go to the server; the branch objects stay local.
                for (Feature feature : sdkInfo.getFeatures()) {
                    enabledFunctions.add(feature.getFeatureKey());
                }

                ApiRequest.SdkConfig sdkConfig = new ApiRequest.SdkConfig(sdkInfo.getVersion(), enabledFunctions);
                sdkSet.put(sdkName, sdkConfig);
            }

            request.setSdk_set(sdkSet);
            return request;

        } catch (Exception e) {
            // A null return makes both fetch methods report "Failed to build API request" to the
            // listeners and send nothing.
            LogHelper.e(TAG, "Error building API request", e);
            return null;
        }
    }

    /**
     * Build config URL with parameters
     */
    private String buildConfigUrl() {
        // Regenerate fingerprint before making API call
        regenerateFingerprint();

        // The fingerprint is regenerated just before this, so it reflects SDKs registered and
        // params merged since the previous request.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(baseUrl);
        // baseUrl already ends in a slash, so the endpoint name is appended directly.
        urlBuilder.append("get_sdk_config_info");
        // Every string value goes through encode, which turns null into an empty value instead of
        // the text "null".
        urlBuilder.append("?fingerprint=").append(encode(fingerprint));
        // The seed is a plain int in 0..99 and needs no encoding.
        urlBuilder.append("&d_s=").append(deviceSeed);
        urlBuilder.append("&platform=").append(encode(platform));
        urlBuilder.append("&app_channel=").append(encode(appChannel));
        urlBuilder.append("&packagename=").append(encode(packageName));

        // Only stamp an environment name when one was resolved.
        if (!TextUtils.isEmpty(envName)) {
            // An empty or null envName adds no env parameter at all.
            urlBuilder.append("&env=").append(encode(envName));
        }

        // Add debug parameter
        if (isDebug) {
            // Added only when the override turned debug on; no debug=false is ever sent.
            urlBuilder.append("&debug=true");
        }
        
        // The query holds fingerprint, d_s, platform, app_channel and packagename in that order,
        // then the optional env and debug.
        return urlBuilder.toString();
    }
    
    /**
     * Cache config to local storage
     */
    private void cacheConfig(String configJson) {
        try {
            // Stores the raw response body so loadCachedConfig can parse it again with ApiResponse
            // on the next cold start. apply() writes to disk in the background, so the call
            // returns at once.
            preferences.edit()
                    .putString(KEY_CACHED_CONFIG, configJson)
                    .putLong(KEY_LAST_UPDATE_TIME, System.currentTimeMillis())
                    .apply();

            LogHelper.d(TAG, "Config cached locally");

        } catch (Exception e) {
            // A failed write is only logged; the in-memory maps are already updated by then.
            LogHelper.e(TAG, "Error caching config", e);
        }
    }

    /**
     * Validate and load the identity parameters, then resolve the environment override,
     * the region base URL and the platform/package defaults.
     */
    private void checkAndLoadParams(Context context, Map<String, String> params) {
        // A null map is rejected before any field is touched. The exceptions below leave
        // coldStartDone to be reset by initialize(), so a later call can retry.
        if (params == null) {
            throw new IllegalArgumentException("Initialize params cannot be null");
        }

        // Fields are assigned before validation, so after a rejected call they keep whatever the
        // bad params carried until the next attempt.
        gameId = params.get("gameId");
        clientKey = params.get("clientKey");
        udid = params.get("udid");
        appChannel = params.get("appChannel");

        if (TextUtils.isEmpty(gameId)) {
            throw new IllegalArgumentException("gameId is required");
        }
        if (TextUtils.isEmpty(udid)) {
            throw new IllegalArgumentException("udid is required");
        }
        if (TextUtils.isEmpty(appChannel)) {
            throw new IllegalArgumentException("appChannel is required");
        }

        // Debug mode is configured via UNISDK_CANARY_CONTROL only. The caller-supplied
        // 'debug' param is ignored; any value is discarded with a warning.
        if (params.containsKey("debug")) {
            LogHelper.w(TAG, "'debug' param is ignored; configure via UNISDK_CANARY_CONTROL override file");
        }

        // base_version is optional and may stay null; it is then sent as null in the request.
        baseVersion = params.get("base_version");

        androidContext = context.getApplicationContext();
        // Opened from the caller's context, not from androidContext; both resolve to the same
        // private preferences file.
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Resolve environment name and debug flag from the override.
        CanaryOverrideResolver.Result override = CanaryOverrideResolver.resolve(androidContext);
        // The override decides both the environment name added to the config URL and the debug
        // flag used in the URL, the fingerprint and the logs.
        envName = override.envName;
        isDebug = override.isDebug;

        // The region host comes from RegionResolver, and gameId becomes a path segment.
        baseUrl = "https://" + RegionResolver.resolve(androidContext) + "/" + gameId + "/sdk/";

        platform = params.get("platform");
        // A missing or empty platform defaults to Android.
        if (platform == null || platform.isEmpty()) {
            platform = "Android";
        }

        packageName = params.get("packageName");
        if (packageName == null || packageName.isEmpty()) {
            packageName = androidContext.getPackageName();
        }
    }
    
    /**
     * Collect local log data for canary_local step
     */
    private void collectLocalLogData() {
        // Builds the canary_local snapshot from serverConfig, which at this point holds what the
        // cache supplied.
        try {
            JSONObject logData = new JSONObject();
            logData.put("step", "canary_local");

            // Basic info - ensure no nulls
            logData.put("fingerprint", fingerprint != null ? fingerprint : "");
            // deviceSeed is read as it stands at this moment; on cold start initialize() calls
            // this before it computes the seed.
            logData.put("d_s", deviceSeed);
            // The debug flag is recorded as the string "1" or "0", not as a JSON boolean.
            logData.put("debug", isDebug ? "1" : "0");
            logData.put("env", envName != null ? envName : "");

            // Local cached config
            JSONObject localConfig = new JSONObject();
            // Holding configLock keeps a concurrent rebuild from changing the maps while they are
            // copied into JSON.
            synchronized (configLock) {
                for (Map.Entry<String, Map<String, ServerFeatureConfig>> sdkEntry : serverConfig.entrySet()) {
                    String sdkName = sdkEntry.getKey();
                    Map<String, ServerFeatureConfig> features = sdkEntry.getValue();

                    // Null inner maps and null feature entries are skipped instead of failing the
                    // whole snapshot.
                    if (features == null) continue;

                    JSONObject sdkConfig = new JSONObject();
                    for (Map.Entry<String, ServerFeatureConfig> featureEntry : features.entrySet()) {
                        String featureKey = featureEntry.getKey();
                        ServerFeatureConfig config = featureEntry.getValue();

                        if (config == null) continue;

                        JSONObject featureConfig = new JSONObject();
                        // Each feature records only its selected flag and its override flag; the
                        // extra payload is not logged.
                        featureConfig.put("enabled", config.isSelectedForGrayRelease());
                        featureConfig.put("overlay", config.shouldOverrideProductSwitch());
                        sdkConfig.put(featureKey, featureConfig);
                    }

                    // An SDK whose features all got skipped is left out, so the config object
                    // holds no empty objects.
                    if (sdkConfig.length() > 0) {
                        localConfig.put(sdkName, sdkConfig);
                    }
                }
            }
            logData.put("config", localConfig);
            
            // Store local log data
            localLogData = logData;
            LogHelper.d(TAG, "Local log data collected for canary_local: " + logData.toString());
            
        } catch (Exception e) {
            LogHelper.e(TAG, "Error collecting local log data", e);
        }
    }
    
    /**
     * Collect remote log data for canary_remote step
     */
    private void collectRemoteLogData(Map<String, Map<String, ServerFeatureConfig>> remoteConfig) {
        // Both callers invoke this while holding configLock, so the map passed in cannot be
        // rebuilt while it is turned into JSON.
        try {
            JSONObject logData = new JSONObject();
            logData.put("step", "canary_remote");
            
            // Basic info - ensure no nulls
            logData.put("fingerprint", fingerprint != null ? fingerprint : "");
            logData.put("d_s", deviceSeed);
            logData.put("debug", isDebug ? "1" : "0");
            logData.put("env", envName != null ? envName : "");
            
            // Remote config
            JSONObject remoteConfigJson = new JSONObject();
            for (Map.Entry<String, Map<String, ServerFeatureConfig>> sdkEntry : remoteConfig.entrySet()) {
                String sdkName = sdkEntry.getKey();
                Map<String, ServerFeatureConfig> features = sdkEntry.getValue();
                
                if (features == null) continue;
                
                JSONObject sdkConfig = new JSONObject();
                for (Map.Entry<String, ServerFeatureConfig> featureEntry : features.entrySet()) {
                    String featureKey = featureEntry.getKey();
                    ServerFeatureConfig config = featureEntry.getValue();
                    
                    if (config == null) continue;
                    
                    JSONObject featureConfig = new JSONObject();
                    featureConfig.put("enabled", config.isSelectedForGrayRelease());
                    featureConfig.put("overlay", config.shouldOverrideProductSwitch());
                    sdkConfig.put(featureKey, featureConfig);
                }
                
                if (sdkConfig.length() > 0) {
                    remoteConfigJson.put(sdkName, sdkConfig);
                }
            }
            logData.put("config", remoteConfigJson);
            
            // Add to remote log queue
            remoteLogQueue.offer(logData);
            LogHelper.d(TAG, "Remote log data collected for canary_remote: " + logData.toString());
            
        } catch (Exception e) {
            LogHelper.e(TAG, "Error collecting remote log data", e);
        }
    }

    /**
     * Compute deviceSeed as uint32(hash(udid)) % 100; 0 when udid is missing.
     */
    private int computeDeviceSeed() {
        // A missing or empty udid gives seed 0 and no exception.
        if (udid == null || udid.isEmpty()) return 0;
        // Masking with 0xFFFFFFFFL reads the signed String hash as unsigned 32 bits: a hashCode of
        // -1 becomes 4294967295, and 4294967295 % 100 gives seed 95.
        long uint32Hash = udid.hashCode() & 0xFFFFFFFFL;
        // The remainder is below 100, so the cast to int cannot overflow.
        return (int) (uint32Hash % 100);
    }

    /**
     * Fetch canary config from server asynchronously
     */
    private void fetchCanaryConfigFromServer() {
        // Full refresh: posts the whole registry and, on success, replaces serverConfigSync with
        // the response. Every failure path, including an exception before the request is sent,
        // reaches notifyConfigUpdateFailed.
        try {
            LogHelper.d(TAG, "Fetching canary config from server...");
            
            // Build API request
            ApiRequest apiRequest = buildApiRequest();
            if (apiRequest == null) {
                LogHelper.w(TAG, "Failed to build API request");
                notifyConfigUpdateFailed("Failed to build API request");
                return;
            }
            
            // Build URL
            String url = buildConfigUrl();

            // Create POST request with JSON body
            Map<String, String> headers = new HashMap<>();
            
            String jsonBody = apiRequest.toJsonString();
            
            // No extra headers are set; the JSON body goes to whichever client HttpClientProvider
            // currently supplies.
            HttpClientProvider.getHttpClient().requestWithBody(HttpMethod.POST, url, headers, jsonBody, new HttpCallback() {
                @Override
                public void onFinish(Response response) {
                    LogHelper.i(TAG, "Response received: " + response);
                    // A null response or a null body is treated as a network failure.
                    if (response != null && response.getBody() != null) {
                        // Parse response
                        ApiResponse apiResponse = ApiResponse.fromJsonString(response.getBody());

                        // The sync map is updated before the body is cached and listeners are
                        // notified, so a listener reading the sync getters already sees the new
                        // values.
                        if (apiResponse.isSuccess()) {
                            // Update serverConfigSync immediately for sync access
                            updateServerConfigSyncOnly(apiResponse);

                            // Cache the complete response
                            cacheConfig(response.getBody());

                            // Collect remote log data for canary_remote step
                            // (This happens in updateServerConfigSyncOnly -> collectRemoteLogData)

                            // Notify listeners of successful update
                            notifyConfigUpdated();

                            LogHelper.i(TAG, "Canary config cached successfully, serverConfigSync updated immediately");
                        } else {
                            // The failure message carries code, subcode and status so listeners
                            // can tell server rejections apart from network errors.
                            String errorMsg = "Server returned error: code=" + apiResponse.getCode() + 
                                            " subcode=" + apiResponse.getSubcode() + 
                                            " status=" + apiResponse.getStatus();
                            LogHelper.w(TAG, errorMsg);
                            notifyConfigUpdateFailed(errorMsg);
                        }
                    } else {
                        LogHelper.w(TAG, "Failed to get response from server");
                        LogHelper.e(TAG, "Response is null - possible network timeout or connection failure");
                        notifyConfigUpdateFailed("Network error");
                    }
                }
            });
            
        } catch (Exception e) {
            LogHelper.e(TAG, "Error fetching canary config", e);
            notifyConfigUpdateFailed("Exception: " + e.getMessage());
        }
    }
    
    /**
     * Fetch canary config from server and update only the specific feature
     */
    private void fetchCanaryConfigFromServerAndUpdate(String targetSdkName, String targetFeatureKey) {
        // Targeted refresh: sends the same full request as the full refresh, but from the response
        // applies only targetSdkName:targetFeatureKey, to both maps. The whole response body is
        // still written to the cache.
        try {
            LogHelper.d(TAG, "Fetching canary config for " + targetSdkName + ":" + targetFeatureKey + " and updating immediately...");
            
            // Build API request
            ApiRequest apiRequest = buildApiRequest();
            if (apiRequest == null) {
                LogHelper.w(TAG, "Failed to build API request");
                notifyConfigUpdateFailed("Failed to build API request");
                return;
            }
            
            // Build URL
            String url = buildConfigUrl();

            // Create POST request with JSON body
            Map<String, String> headers = new HashMap<>();
            
            String jsonBody = apiRequest.toJsonString();
            
            HttpClientProvider.getHttpClient().requestWithBody(HttpMethod.POST, url, headers, jsonBody, new HttpCallback() {
                @Override
                public void onFinish(Response response) {
                    LogHelper.i(TAG, "Response received for " + targetSdkName + ":" + targetFeatureKey + " -> " + response);
                    
                    // Here only the response object is checked before its body is parsed.
                    if (response != null) {
                        // Parse response
                        ApiResponse apiResponse = ApiResponse.fromJsonString(response.getBody());

                        if (apiResponse.isSuccess()) {
                            // Update only the specific feature in serverConfig and serverConfigSync
                            updateSpecificConfig(apiResponse, targetSdkName, targetFeatureKey);

                            // Cache the complete response
                            cacheConfig(response.getBody());

                            // Collect remote log data for canary_remote step
                            // (This happens in updateSpecificConfig -> collectRemoteLogData)

                            // Notify listeners of successful update
                            notifyConfigUpdated();

                            LogHelper.i(TAG, "Canary config for " + targetSdkName + ":" + targetFeatureKey + " updated immediately");
                        } else {
                            String errorMsg = "Server returned error: code=" + apiResponse.getCode() + 
                                            " subcode=" + apiResponse.getSubcode() + 
                                            " status=" + apiResponse.getStatus();
                            LogHelper.w(TAG, errorMsg);
                            notifyConfigUpdateFailed(errorMsg);
                        }
                    } else {
                        LogHelper.w(TAG, "Failed to get response from server for " + targetSdkName + ":" + targetFeatureKey);
                        LogHelper.e(TAG, "Response is null - possible network timeout or connection failure");
                        notifyConfigUpdateFailed("Network error");
                    }
                }
            });
            
        } catch (Exception e) {
            LogHelper.e(TAG, "Error fetching canary config for " + targetSdkName + ":" + targetFeatureKey, e);
            notifyConfigUpdateFailed("Exception: " + e.getMessage());
        }
    }
    
    /**
     * Find a feature by key in an SDK's features
     */
    private Feature findFeature(SDKInfo sdkInfo, String featureKey) {
        // Linear scan over the SDK's features, returning the first key match or null. A null
        // featureKey throws here; the execute methods catch that and return null.
        for (Feature feature : sdkInfo.getFeatures()) {
            if (featureKey.equals(feature.getFeatureKey())) {
                return feature;
            }
        }
        return null;
    }
    
    /**
     * Get ServerFeatureConfig for a specific SDK and feature
     */
    private ServerFeatureConfig getServerFeatureConfig(String sdkName, String featureKey, Map<String, Map<String, ServerFeatureConfig>> config) {
        // Unknown SDKs and unknown features both give null, so callers need only one null check.
        Map<String, ServerFeatureConfig> sdkConfig = config.get(sdkName);
        ServerFeatureConfig featureConfig = null;
        
        if (sdkConfig != null) {
            featureConfig = sdkConfig.get(featureKey);
        }
        
        return featureConfig;
    }
    
    /**
     * Internal method to check if feature is enabled with given config
     */
    private boolean isFeatureEnabledInternal(String sdkName, String featureKey, FeatureContext context, Map<String, Map<String, ServerFeatureConfig>> config) {
        // Decision order: a server entry with the override flag set always wins. Otherwise a
        // non-null product switch decides, where only "1" means true. Otherwise the server entry
        // decides. With no entry and no switch the result is false.
        String productSwitchSwitch = context.getProductSwitchEnabled();
        
        // Check if server config exists
        boolean hasServerConfig = false;
        // hasServerConfig is true only when the map holds a non-null entry for this exact SDK and
        // feature.
        if (!config.isEmpty()) {
            Map<String, ServerFeatureConfig> sdkConfig = config.get(sdkName);
            if (sdkConfig != null) {
                ServerFeatureConfig featureConfig = sdkConfig.get(featureKey);
                if (featureConfig != null) {
                    hasServerConfig = true;
                }
            }
        }
        
        if (hasServerConfig) {
            ServerFeatureConfig serverConfig = getServerFeatureConfig(sdkName, featureKey, config);
            if (serverConfig != null) {
                if (serverConfig.shouldOverrideProductSwitch()) {
                    // Use server config if overrideProductSwitch is true
                    boolean ruleResult = serverConfig.hasEnabled() ? serverConfig.isEnabled() : serverConfig.isSelectedForGrayRelease();
                    LogHelper.d(TAG, "Server config overrides product switch for " + sdkName + ":" + featureKey + " -> " + ruleResult);
                    return ruleResult;
                } else if (productSwitchSwitch != null) {
                    // Use product switch when overrideProductSwitch is false but product switch is set
                    // If productSwitchSwitch is "1" then return "hit server", if "0" then "not hit server"
                    boolean result = "1".equals(productSwitchSwitch);
                    LogHelper.d(TAG, "Product switch enabled, server config for " + sdkName + ":" + featureKey + " -> " + result);
                    return result;
                } else {
                    // No product switch set, fallback to server config
                    boolean ruleResult = serverConfig.hasEnabled() ? serverConfig.isEnabled() : serverConfig.isSelectedForGrayRelease();
                    LogHelper.d(TAG, "No product switch set, using server config for " + sdkName + ":" + featureKey + " -> " + ruleResult);
                    return ruleResult;
                }
            }
        }
        else if (productSwitchSwitch != null) {
            // No server config, use product switch (must be explicitly set)
            // If productSwitchSwitch is "1" then return "hit server", if "0" then "not hit server"
            boolean result = "1".equals(productSwitchSwitch);
            LogHelper.d(TAG, "No server config found for " + sdkName + ":" + featureKey + ", using product switch -> " + result);
            return result;
        }
        
        // Final fallback if productSwitchSwitch is null and no server config
        LogHelper.d(TAG, "No server config and no product switch for " + sdkName + ":" + featureKey + ", using default branch");
        // Default branch: the canary branch runs only when config or switch says so.
        return false;
    }
    
    /**
     * Load cached config from local storage
     */
    private void loadCachedConfig() {
        try {
            // Reads the raw body stored by cacheConfig; a missing key gives null, which is
            // reported as no cache.
            String cachedConfig = preferences.getString(KEY_CACHED_CONFIG, null);
            if (cachedConfig != null) {
                ApiResponse response = ApiResponse.fromJsonString(cachedConfig);
                if (response.isSuccess()) {
                    // A valid cache fills both maps, and the local log snapshot is taken only
                    // after that so it records the cached values. A body that parses but is not
                    // successful leaves both maps untouched.
                    updateLocalConfig(response);
                    collectLocalLogData();
                    LogHelper.i(TAG, "Loaded cached config as fallback");
                } else {
                    LogHelper.w(TAG, "Cached config is invalid");
                }
            } else {
                LogHelper.d(TAG, "No cached config found");
            }
        } catch (Exception e) {
            // Parse errors are only logged, so a corrupt cache leaves both maps empty until a
            // fetch succeeds.
            LogHelper.e(TAG, "Error loading cached config", e);
        }
    }
    
    /**
     * Merge re-supplied params into the identity fields, re-resolving the values
     * that were computed from identity fields (notably deviceSeed from udid).
     * Empty/absent values are ignored. Returns true if any param actually changed.
     */
    private boolean mergeParams(Map<String, String> params) {
        // Merges the non-empty params into the identity fields; an absent or empty value never
        // clears a field. Example: if only udid differs, udid is replaced, deviceSeed is
        // recomputed and the result is true. If every value matches, nothing is written and the
        // result is false.
        boolean changed = false;
        if (params == null) {
            return false;
        }

        String v;
        // Each test assigns the param to v and then compares it with the current field;
        // TextUtils.equals treats two nulls as equal.
        if (!TextUtils.isEmpty(v = params.get("gameId")) && !TextUtils.equals(v, gameId)) {
            gameId = v; changed = true;
        }
        if (!TextUtils.isEmpty(v = params.get("clientKey")) && !TextUtils.equals(v, clientKey)) {
            clientKey = v; changed = true;
        }
        if (!TextUtils.isEmpty(v = params.get("udid")) && !TextUtils.equals(v, udid)) {
            udid = v;
            // deviceSeed is the only derived value rebuilt here; baseUrl, envName and the
            // fingerprint are not recomputed.
            deviceSeed = computeDeviceSeed(); // recompute from the new udid
            changed = true;
        }
        if (!TextUtils.isEmpty(v = params.get("appChannel")) && !TextUtils.equals(v, appChannel)) {
            appChannel = v; changed = true;
        }
        if (!TextUtils.isEmpty(v = params.get("platform")) && !TextUtils.equals(v, platform)) {
            platform = v; changed = true;
        }
        if (!TextUtils.isEmpty(v = params.get("packageName")) && !TextUtils.equals(v, packageName)) {
            packageName = v; changed = true;
        }
        if (!TextUtils.isEmpty(v = params.get("base_version")) && !TextUtils.equals(v, baseVersion)) {
            baseVersion = v; changed = true;
        }

        return changed;
    }

    /**
     * Notify all listeners of config update failure
     */
    private void notifyConfigUpdateFailed(final String error) {
        // With no listeners nothing is posted. Otherwise delivery always happens later on the main
        // looper, never on the calling thread.
        if (configUpdateListeners.isEmpty()) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ConfigUpdateListener listener : configUpdateListeners) {
                    try {
                        // Each listener is called inside its own try, so one listener that throws
                        // does not stop the rest from being notified.
                        listener.onConfigUpdateFailed(error);
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error notifying config update failure listener", e);
                    }
                }
            }
        });
    }
    
    /**
     * Notify all listeners of config update
     */
    private void notifyConfigUpdated() {
        // Same delivery rules as the failure notice: skipped when there are no listeners, posted
        // to the main thread, with each listener's exception caught separately.
        if (configUpdateListeners.isEmpty()) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ConfigUpdateListener listener : configUpdateListeners) {
                    try {
                        listener.onConfigUpdated();
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error notifying config update listener", e);
                    }
                }
            }
        });
    }
    
    /**
     * Regenerate fingerprint based on current SDK registry
     */
    private void regenerateFingerprint() {
        // Build SDK versions map from registered SDKs
        Map<String, String> sdkVersions = new HashMap<>();
        // Collects each registered SDK's name and version; feature keys are not part of the
        // fingerprint input.
        for (Map.Entry<String, SDKInfo> entry : sdkRegistry.entrySet()) {
            String sdkName = entry.getKey();
            SDKInfo sdkInfo = entry.getValue();
            sdkVersions.put(sdkName, sdkInfo.getVersion());
        }
        
        // Regenerate fingerprint
        fingerprint = FingerprintGenerator.generate(
            gameId, platform, packageName, appChannel, isDebug, deviceSeed, sdkVersions);
        
        LogHelper.d(TAG, "Fingerprint regenerated: " + fingerprint);
    }
    
    /**
     * Update local config from API response
     */
    private void updateLocalConfig(ApiResponse response) {
        // Full replace of both maps from a response; a response without a result set leaves both
        // maps untouched.
        if (response.getResult_set() != null) {
            synchronized (configLock) {
                // Both maps are emptied under configLock, so SDKs missing from the response
                // disappear. Readers without the lock can briefly see empty maps.
                serverConfig.clear();
                serverConfigSync.clear();

                for (Map.Entry<String, Map<String, ApiResponse.FunctionConfig>> sdkEntry : response.getResult_set().entrySet()) {
                    String sdkName = sdkEntry.getKey();
                    Map<String, ServerFeatureConfig> featureConfigs = new HashMap<>();
                    // Each SDK gets two separate inner maps that share the same
                    // ServerFeatureConfig objects, so a later put into one map's inner map does
                    // not show up in the other.
                    Map<String, ServerFeatureConfig> featureConfigsSync = new HashMap<>();

                    for (Map.Entry<String, ApiResponse.FunctionConfig> featureEntry : sdkEntry.getValue().entrySet()) {
                        String featureKey = featureEntry.getKey();
                        ApiResponse.FunctionConfig functionConfig = featureEntry.getValue();

                        ServerFeatureConfig serverFeatureConfig = new ServerFeatureConfig(
                            functionConfig.getExtra(),
                            functionConfig.shouldOverrideProductSwitch(),
                            functionConfig.isSelectedForGrayRelease(),
                            functionConfig.getEnabled()
                        );
                        featureConfigs.put(featureKey, serverFeatureConfig);
                        featureConfigsSync.put(featureKey, serverFeatureConfig);
                    }
                    serverConfig.put(sdkName, featureConfigs);
                    serverConfigSync.put(sdkName, featureConfigsSync);
                }
            }
            LogHelper.d(TAG, "Local config updated with " + serverConfig.size() + " SDKs (both serverConfig and serverConfigSync)");
        }
    }
    
    /**
     * Update only serverConfigSync from API response for immediate use
     */
    private void updateServerConfigSyncOnly(ApiResponse response) {
        // Rebuilds serverConfigSync from a full response while serverConfig keeps its earlier
        // values.
        if (response.getResult_set() != null) {
            synchronized (configLock) {
                // Only rebuild serverConfigSync, not serverConfig
                Map<String, Map<String, ServerFeatureConfig>> rebuilt = new HashMap<>();

                for (Map.Entry<String, Map<String, ApiResponse.FunctionConfig>> sdkEntry : response.getResult_set().entrySet()) {
                    String sdkName = sdkEntry.getKey();
                    Map<String, ServerFeatureConfig> featureConfigs = new HashMap<>();

                    for (Map.Entry<String, ApiResponse.FunctionConfig> featureEntry : sdkEntry.getValue().entrySet()) {
                        String featureKey = featureEntry.getKey();
                        ApiResponse.FunctionConfig functionConfig = featureEntry.getValue();

                        ServerFeatureConfig serverFeatureConfig = new ServerFeatureConfig(
                            functionConfig.getExtra(),
                            functionConfig.shouldOverrideProductSwitch(),
                            functionConfig.isSelectedForGrayRelease(),
                            functionConfig.getEnabled()
                        );
                        featureConfigs.put(featureKey, serverFeatureConfig);
                    }
                    rebuilt.put(sdkName, featureConfigs);
                }
                // retainAll drops the SDKs the response no longer lists, then putAll swaps in the
                // rebuilt inner maps. An SDK present in both keeps its old map until putAll
                // replaces it.
                serverConfigSync.keySet().retainAll(rebuilt.keySet());
                serverConfigSync.putAll(rebuilt);

                // Collect remote log data for canary_remote step from synced config
                collectRemoteLogData(serverConfigSync);
            }
            LogHelper.d(TAG, "ServerConfigSync updated with " + serverConfigSync.size() + " SDKs");
        }
    }
    
    /**
     * Update only specific SDK and feature config from API response
     */
    private void updateSpecificConfig(ApiResponse response, String targetSdkName, String targetFeatureKey) {
        // Writes a single feature into both maps and leaves every other entry as it is; a response
        // without a result set does nothing, not even logging.
        if (response.getResult_set() != null) {
            synchronized (configLock) {
                // Find the specific SDK and feature in the response
                Map<String, ApiResponse.FunctionConfig> sdkFeatures = response.getResult_set().get(targetSdkName);
                if (sdkFeatures != null) {
                    ApiResponse.FunctionConfig functionConfig = sdkFeatures.get(targetFeatureKey);
                    if (functionConfig != null) {
                        ServerFeatureConfig serverFeatureConfig = new ServerFeatureConfig(
                            functionConfig.getExtra(),
                            functionConfig.shouldOverrideProductSwitch(),
                            functionConfig.isSelectedForGrayRelease(),
                            functionConfig.getEnabled()
                        );
                        
                        // Update only the specific feature config for both serverConfig and serverConfigSync
                        Map<String, ServerFeatureConfig> serverSdkConfig = serverConfig.get(targetSdkName);
                        // The SDK's inner map is created on demand, so a feature can be added for
                        // an SDK that no cache or fetch has reported before.
                        if (serverSdkConfig == null) {
                            serverSdkConfig = new HashMap<>();
                            serverConfig.put(targetSdkName, serverSdkConfig);
                        }
                        serverSdkConfig.put(targetFeatureKey, serverFeatureConfig);
                        
                        Map<String, ServerFeatureConfig> syncSdkConfig = serverConfigSync.get(targetSdkName);
                        if (syncSdkConfig == null) {
                            syncSdkConfig = new HashMap<>();
                            serverConfigSync.put(targetSdkName, syncSdkConfig);
                        }
                        // The same ServerFeatureConfig object goes into both maps, so both readers
                        // get identical values for this feature.
                        syncSdkConfig.put(targetFeatureKey, serverFeatureConfig);
                        
                        LogHelper.i(TAG, "Updated config for " + targetSdkName + ":" + targetFeatureKey + " - enabled: " + functionConfig.isSelectedForGrayRelease() + ", override: " + functionConfig.shouldOverrideProductSwitch());
                    } else {
                        LogHelper.w(TAG, "No config found for feature " + targetFeatureKey + " in response");
                    }
                } else {
                    LogHelper.w(TAG, "No config found for SDK " + targetSdkName + " in response");
                }

                // Collect remote log data for canary_remote step from updated serverConfigSync (single source with updateServerConfigSyncOnly)
                collectRemoteLogData(serverConfigSync);
            }
        }
    }
    
    // ========== ICanaryControl Interface Implementation ==========
    
    @Override
    public void initialize(Context context, Map<String, String> params) {
        // First call loads everything and marks cold-start done;
        // any later re-initialize() only merges changed identity fields.
        boolean firstCall;
        // initLock keeps the cold-start and merge paths of concurrent initialize() calls from
        // interleaving. compareAndSet lets exactly one caller take the first-call path.
        synchronized (initLock) {
            firstCall = coldStartDone.compareAndSet(false, true);
            if (firstCall) {
                try {
                    // 1. Validate and load params (identity)
                    checkAndLoadParams(context, params);
                    // 2. Apply cached config immediately as fallback
                    loadCachedConfig();
                    // 3. Compute deviceSeed = uint32(hash(udid)) % 100
                    deviceSeed = computeDeviceSeed();
                } catch (Throwable t) {
                    // Reset the marker so a later initialize() call can retry.
                    coldStartDone.set(false);
                    throw t;
                }
            }
        }

        // The fetch starts outside initLock, so building and sending the request never holds up
        // another initialize() or updateParams().
        if (firstCall) {
            // 4. Kick off async config fetch/caching
            updateCanaryConfigAsync();
            LogHelper.i(TAG, "CanaryControl initialized with gameId: " + gameId + ", platform: " + platform + ", packageName: " + packageName + ", baseUrl: " + baseUrl + ", deviceSeed: " + deviceSeed + ", envName: " + envName + ", isDebug: " + isDebug);
        } else {
            boolean changed;
            synchronized (initLock) {
                // Later calls ignore the context and only merge params. A null map merges nothing
                // and is not rejected here.
                changed = mergeParams(params);
            }
            if (changed) {
                // A new fetch starts only when a value really changed, and it refreshes only
                // serverConfigSync.
                updateCanaryConfigAsync();
                LogHelper.i(TAG, "CanaryControl re-initialize() reconciled param changes, gameId: " + gameId + ", udid: " + udid + ", appChannel: " + appChannel + ", deviceSeed: " + deviceSeed);
            } else {
                LogHelper.d(TAG, "CanaryControl re-initialize() called with no param changes, skip refresh");
            }
        }
    }
    

    @Override
    public void setHttpClient(HttpClient httpClient) {
        // Replaces the client used by every later fetch and by getHttpClient; a request already
        // sent keeps its own client.
        HttpClientProvider.setCustomHttpClient(httpClient);
        LogHelper.i(TAG, "Custom HttpClient set: " + httpClient.getClass().getSimpleName());
    }
    
    @Override
    public void registerSDK(SDKInfo sdkInfo) {
        if (sdkInfo != null && sdkInfo.getSdkName() != null) {
            // A second SDK with the same name replaces the first. Registering does not start a
            // fetch; the SDK is included in the next request and fingerprint.
            sdkRegistry.put(sdkInfo.getSdkName(), sdkInfo);
            LogHelper.i(TAG, "SDK registered: " + sdkInfo.getSdkName() + " v" + sdkInfo.getVersion());
        }
    }
    
    @Override
    public void updateCanaryConfigAsync() {
        // Same path as the cold-start fetch: on success only serverConfigSync is refreshed.
        fetchCanaryConfigFromServer();
    }
    
    @Override
    public void addConfigUpdateListener(ConfigUpdateListener listener) {
        if (listener != null) {
            // The set ignores a listener that is already present, so it is notified only once per
            // event.
            configUpdateListeners.add(listener);
            LogHelper.d(TAG, "Config update listener added, total listeners: " + configUpdateListeners.size());
        }
    }

    @Override
    public void removeConfigUpdateListener(ConfigUpdateListener listener) {
        if (listener != null) {
            configUpdateListeners.remove(listener);
            LogHelper.d(TAG, "Config update listener removed, total listeners: " + configUpdateListeners.size());
        }
    }
    
    @Override
    public void removeAllConfigUpdateListeners() {
        configUpdateListeners.clear();
        LogHelper.d(TAG, "All config update listeners removed");
    }
    
    @Override
    public void updateParams(Map<String, String> params) {
        // Unlike a later initialize(), this rejects null and never starts a fetch. Merged values
        // take effect at the next request, which also regenerates the fingerprint.
        if (params == null) {
            throw new IllegalArgumentException("Reinitialize params cannot be null");
        }

        // Merge the identity fields only; the cold-start flag is not touched.
        synchronized (initLock) {
            mergeParams(params);
        }

        LogHelper.i(TAG, "Params updated: gameId=" + gameId + ", udid=" + udid + ", appChannel=" + appChannel);
    }
    
    @Override
    public boolean isFeatureEnabled(String sdkName, String featureKey, FeatureContext context) {
        // Reads serverConfig, which full fetches do not change, so the answer stays stable during
        // a session except for per-feature updates.
        return isFeatureEnabledInternal(sdkName, featureKey, context, serverConfig);
    }
    
    @Override
    public boolean isFeatureEnabledSync(String sdkName, String featureKey, FeatureContext context) {
        // Reads serverConfigSync, so it reflects the latest successful fetch.
        return isFeatureEnabledInternal(sdkName, featureKey, context, serverConfigSync);
    }
    
    @Override
    public Object executeFeature(String sdkName, String featureKey, FeatureContext context) {
        // An unregistered SDK or an unknown feature returns null without calling either branch.
        SDKInfo sdkInfo = sdkRegistry.get(sdkName);
        if (sdkInfo == null) {
            LogHelper.w(TAG, "SDK not found: " + sdkName);
            return null;
        }
        
        try {
            Feature feature = findFeature(sdkInfo, featureKey);
            if (feature == null) {
                LogHelper.w(TAG, "Feature not found: " + sdkName + ":" + featureKey);
                return null;
            }
            
            // Use isFeatureEnabled method to determine which branch to execute
            boolean shouldUseCanaryBranch = isFeatureEnabled(sdkName, featureKey, context);
            
            if (shouldUseCanaryBranch) {
                LogHelper.d(TAG, "Executing canary branch for " + sdkName + ":" + featureKey);
                return feature.getCanaryBranch().execute(context);
            } else {
                LogHelper.d(TAG, "Executing default branch for " + sdkName + ":" + featureKey);
                return feature.getDefaultBranch().execute(context);
            }
            
        } catch (Exception e) {
            LogHelper.e(TAG, "Error executing feature " + sdkName + ":" + featureKey, e);
            return null;
        }
    }
    
    @Override
    public Object executeFeatureSync(String sdkName, String featureKey, FeatureContext context) {
        // Same lookup and error handling as executeFeature, but the branch is chosen from
        // serverConfigSync.
        SDKInfo sdkInfo = sdkRegistry.get(sdkName);
        if (sdkInfo == null) {
            LogHelper.w(TAG, "SDK not found: " + sdkName);
            return null;
        }
        
        try {
            Feature feature = findFeature(sdkInfo, featureKey);
            if (feature == null) {
                LogHelper.w(TAG, "Feature not found: " + sdkName + ":" + featureKey);
                return null;
            }
            
            // Use isFeatureEnabledSync method to determine which branch to execute
            boolean shouldUseCanaryBranch = isFeatureEnabledSync(sdkName, featureKey, context);
            
            if (shouldUseCanaryBranch) {
                LogHelper.d(TAG, "Executing sync canary branch for " + sdkName + ":" + featureKey);
                return feature.getCanaryBranch().execute(context);
            } else {
                LogHelper.d(TAG, "Executing sync default branch for " + sdkName + ":" + featureKey);
                return feature.getDefaultBranch().execute(context);
            }
            
        } catch (Exception e) {
            LogHelper.e(TAG, "Error executing sync feature " + sdkName + ":" + featureKey, e);
            return null;
        }
    }
    
    @Override
    public void updateCanaryConfigAsync(String sdkName, String featureKey) {
        // Starts the targeted fetch, which changes only this SDK and feature in both maps, even
        // though the whole request is sent.
        fetchCanaryConfigFromServerAndUpdate(sdkName, featureKey);
    }
    
    @Override
    public String getFeatureExtra(String sdkName, String featureKey) {
        // Null when no entry exists in serverConfig; getFeatureExtraSync does the same lookup in
        // serverConfigSync.
        ServerFeatureConfig config = getServerFeatureConfig(sdkName, featureKey, serverConfig);
        return config != null ? config.getExtra() : null;
    }
    
    @Override
    public String getFeatureExtraSync(String sdkName, String featureKey) {
        ServerFeatureConfig config = getServerFeatureConfig(sdkName, featureKey, serverConfigSync);
        return config != null ? config.getExtra() : null;
    }
    
    @Override
    public String getFingerprint() {
        // Built lazily on first read, then kept until the next request rebuilds it, so it can lag
        // behind registrations and merges made in between.
        if (fingerprint == null) {
            regenerateFingerprint();
        }
        return fingerprint;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public int getDeviceSeed() {
        return deviceSeed;
    }

    @Override
    public HttpClient getHttpClient() {
        return HttpClientProvider.getHttpClient();
    }

    @Override
    public void uploadLogProxy(Proxy<Void, String> uploadProxy) {
        // Hands each pending log, as a JSON string, to the caller's proxy: first the local
        // snapshot, then the queued remote entries in arrival order.
        if (uploadProxy == null) {
            LogHelper.w(TAG, "Upload proxy is null, cannot upload logs");
            return;
        }
        
        try {
            LogHelper.d(TAG, "Starting log upload process...");
            
            // Collect logs to upload
            List<JSONObject> logsToUpload = new ArrayList<>();
            
            // Add local log data
            if (localLogData != null) {
                logsToUpload.add(localLogData);
            }
            
            // Add all remote log data from queue
            while (!remoteLogQueue.isEmpty()) {
                JSONObject remoteLog = remoteLogQueue.poll();
                if (remoteLog != null) {
                    logsToUpload.add(remoteLog);
                }
            }
            
            // When nothing is pending the proxy is never called, and the local snapshot stays
            // null.
            if (logsToUpload.isEmpty()) {
                LogHelper.d(TAG, "No pending logs to upload");
                return;
            }
            
            LogHelper.i(TAG, "Uploading " + logsToUpload.size() + " log entries");
            
            // Upload each log entry
            for (JSONObject logData : logsToUpload) {
                try {
                    String logStep = logData.optString("step", "unknown");
                    String logJson = logData.toString();
                    
                    LogHelper.d(TAG, "Uploading log data: " + logStep + " -> " + logJson);
                    
                    // Execute upload proxy
                    uploadProxy.exec(logJson);
                    
                    LogHelper.d(TAG, "Successfully uploaded " + logStep + " log data");
                    
                } catch (Exception e) {
                    LogHelper.e(TAG, "Failed to upload log data", e);
                }
            }
            
            // Clear local log data after the upload pass
            localLogData = null;
            LogHelper.i(TAG, "Log upload process completed");
            
        } catch (Exception e) {
            LogHelper.e(TAG, "Error during log upload process", e);
        }
    }
    
    /**
     * URL encoding (UTF-8) of a query parameter value
     */
    private static String encode(String input) {
        try {
            // A null value becomes an empty string, so the query gets key= with nothing after it
            // rather than the text null.
            return URLEncoder.encode(input == null ? "" : input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on Java platforms, so this branch is not reached in
            // practice.
            return "";
        }
    }

}
