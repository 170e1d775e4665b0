/*
 * Fetches the allowed Android API range for the current base version from a server and stores it
 * as a small JSON file (unifix_version, min_api, max_api) in the UniFix data directory. Range and
 * compatibility questions are answered by CompatibilityRangeReader. queryAndCache is the entry
 * point: it builds the URL, requests it, then deletes, skips or rewrites the file depending on the
 * response. Each write or delete also nulls CompatibilityRangeReader.cachedRange so the reader
 * loads again. The static networkFailed flag lets retryIfNetworkFailed repeat a query that failed
 * on the network.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.unifix.ExceptionLogger;
import com.netease.ntunisdk.unifix_hotfix_library.util.CompatibilityRangeReader;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixDataFiles;
import com.netease.ntunisdk.unifix_hotfix_library.util.UnifixBaseVersionStore;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public class CompatibilityInfoCache {

    public static final String TAG = "AndroidCompatibilityInfo";
    public static final String DEBUG_INFO_KEY = "unifix_debug_info";

    // 上次请求是否因网络失败（用于重试）
    public static volatile boolean networkFailed = false;

    /**
     * 删除本地缓存文件
     */
    public static void deleteCache(Context context) {
        // The in-memory range is cleared even when the file was already absent, so the reader
        // drops its held range as well; the same file name is rebuilt in isCacheMatching and
        // writeCache and must stay identical.
        try {
            File cacheFile = new File(UniFixDataFiles.getUfDataDir(context), "android_compatibility.info");
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            // 清除内存缓存
            CompatibilityRangeReader.cachedRange = null;
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("deleteCache error: "), TAG);
        }
    }

    /**
     * 读取 assets/unifix_debug_info，如果是 http 开头则作为自定义域名使用
     */
    public static String buildRequestUrl(Context context, String baseVersion) {
        // EbChecker.ebEnabled picks the default host; a debug asset whose text starts with "http"
        // replaces it. One trailing slash is removed because the appended path already begins with
        // "/". Example: base version "1.2.0" gives the host followed by
        // "/api/v4/sdk/android_compatibility?sdk_version=1.2.0".
        String url = EbChecker.ebEnabled
                ? "https://patch-global.example"
                : "https://patch-main.example";
        String domain = readAssetText(context, DEBUG_INFO_KEY);
        if (domain != null && domain.startsWith("http")) {
            if (domain.endsWith("/")) {
                domain = domain.substring(0, domain.length() - 1);
            }
            url = domain;
        }
        return url + "/api/v4/sdk/android_compatibility?sdk_version=" + baseVersion;
    }

    public static int[] getApiRange(Context context) {
        return CompatibilityRangeReader.getEffectiveRange(context);
    }

    /**
     * 检查缓存文件是否与当前数据一致
     */
    public static boolean isCacheMatching(Context context, String baseVersion, int minApi, int maxApi) {
        // True only when the file exists, parses, and its version, min_api and max_api all equal
        // the arguments; missing keys read as null or -1 and cannot match a validated range. Any
        // read or parse error gives false, which makes the caller write.
        try {
            File cacheFile = new File(UniFixDataFiles.getUfDataDir(context), "android_compatibility.info");
            if (!cacheFile.exists()) {
                return false;
            }
            String content = UniFixDataFiles.readFileString(cacheFile.getAbsolutePath());
            if (TextUtils.isEmpty(content)) {
                return false;
            }
            JSONObject cached = new JSONObject(content);
            String cachedVersion = cached.optString("unifix_version", null);
            int cachedMinApi = cached.optInt("min_api", -1);
            int cachedMaxApi = cached.optInt("max_api", -1);
            return baseVersion.equals(cachedVersion)
                    && cachedMinApi == minApi
                    && cachedMaxApi == maxApi;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断当前系统版本是否在允许的范围内
     */
    public static boolean isCompatible(Context context) {
        return CompatibilityRangeReader.isSdkInRange(context);
    }

    /**
     * 请求服务端并缓存兼容范围信息
     */
    public static void queryAndCache(Context context) {
        // A null context returns without touching networkFailed.
        if (context == null) {
            return;
        }

        // Without a base version no URL can be built; the flag is cleared so retryIfNetworkFailed
        // does not repeat a query that cannot run.
        String baseVersion = UnifixBaseVersionStore.readBaseVersionAtLaunch(context);
        if (TextUtils.isEmpty(baseVersion)) {
            UniFixLog.info(TAG, "queryAndCache: base version not found, skip request");
            networkFailed = false;
            return;
        }

        String url = buildRequestUrl(context, baseVersion);

        UniFixLog.info(TAG, "queryAndCache url: " + url);

        // HttpUtils reports a network failure as the string "-1": the existing file is kept and
        // the flag set for a retry. Any other response clears the flag before parsing, so a
        // malformed body is logged but never retried.
        String response = HttpUtils.getUrlFile(url);
        if ("-1".equals(response)) {
            UniFixLog.info(TAG, "queryAndCache: network failed, keep cache");
            networkFailed = true;
            return;
        }
        networkFailed = false;

        try {
            JSONObject json = new JSONObject(response);
            // A missing code reads as -1 and, like every value other than 200, deletes the cache.
            int code = json.optInt("code", -1);
            if (code != 200) {
                UniFixLog.info(TAG, "queryAndCache: code=" + code + ", delete cache");
                deleteCache(context);
                return;
            }
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                UniFixLog.info(TAG, "queryAndCache: no data, delete cache");
                deleteCache(context);
                return;
            }

            // A missing minApi defaults to 21, a missing maxApi to -1, which the check rejects.
            // Example: 21 and 34 pass; maxApi 0, or minApi 30 with maxApi 28, deletes the cache.
            int minApi = data.optInt("minApi", 21);
            int maxApi = data.optInt("maxApi", -1);
            if (maxApi <= 0 || minApi > maxApi) {
                UniFixLog.info(TAG, "queryAndCache: invalid maxApi=" + maxApi + ", delete cache");
                deleteCache(context);
                return;
            }

            // 与本地缓存一致则跳过写入
            if (isCacheMatching(context, baseVersion, minApi, maxApi)) {
                UniFixLog.info(TAG, "queryAndCache: same as local, skip write");
                return;
            }

            writeCache(context, baseVersion, minApi, maxApi);
            UniFixLog.info(TAG, "queryAndCache: write cache, version=" + baseVersion + " minApi=" + minApi + " maxApi=" + maxApi);

        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("queryAndCache parse error: "), TAG);
        }
    }

    /**
     * Returns the asset text in the platform default charset, or null for a null context, a
     * missing or unreadable asset, or one reporting zero available bytes; the buffer is sized by
     * available() and filled by one read.
     */
    public static String readAssetText(Context context, String fileName) {
        if (context == null) {
            return null;
        }
        InputStream is = null;
        try {
            is = context.getAssets().open(fileName);
            int size = is.available();
            if (size > 0) {
                byte[] buffer = new byte[size];
                is.read(buffer);
                return new String(buffer);
            }
        } catch (Exception ignored) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * 如果上次查询因网络失败，重试一次
     */
    public static void retryIfNetworkFailed(Context context) {
        // Each call retries at most once; a repeated network failure sets the flag again, so a
        // later call can try again.
        if (!networkFailed) {
            return;
        }
        UniFixLog.info(TAG, "retryIfLastNetworkFailed: last request network failed, retry once");
        queryAndCache(context);
    }

    /**
     * 将缓存写入文件
     */
    public static void writeCache(Context context, String baseVersion, int minApi, int maxApi) {
        try {
            // Written in the exact shape isCacheMatching reads back; if writing throws, the
            // failure is logged and cachedRange is left untouched.
            File cacheFile = new File(UniFixDataFiles.getUfDataDir(context), "android_compatibility.info");
            JSONObject cacheObj = new JSONObject();
            cacheObj.put("unifix_version", baseVersion);
            cacheObj.put("min_api", minApi);
            cacheObj.put("max_api", maxApi);
            UniFixDataFiles.writeFileString(cacheFile.getAbsolutePath(), cacheObj.toString());
            // 清除内存缓存，使下次读取时重新加载
            CompatibilityRangeReader.cachedRange = null;
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("writeCache error: "), TAG);
        }
    }
}
