/*
 * Fetches the project's remote JSON config synchronously with a conditional GET and fills a shared
 * ConfigModel3. SpUtil keeps three entries: the Base64 body, its MD5, and the Base64 ETag keyed by
 * that MD5. A 200 response is parsed and persisted, a 304 reuses the cached body, and any other
 * code or error falls back first to the cached body and then to a bundled default. The constructor
 * only builds the URL; start() does the fetch.
 */
package com.dev.downloader.task;

import android.text.TextUtils;
import android.util.Base64;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.constant.ConfigConst;
import com.dev.downloader.constant.HttpCodeConst;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.utils.HashUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.SpUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;

public class ConfigTask3 {

    private static final String TAG = ConfigTask3.class.getSimpleName();

    private final ConfigModel3 config;
    private final String projectid;
    private final short oversea;
    private final String configurl;
    private final String url;

    public ConfigTask3(ConfigModel3 config, BaseModel base) {
        this(config, base.projectid, base.oversea, base.configurl, base.env);
    }

    public ConfigTask3(ConfigModel3 config, String projectid, short oversea, String configurl, String env) {
        super();
        this.config = config;
        this.projectid = projectid;
        this.oversea = oversea;
        // oversea is written into the model at once and assigned again after each copy and append.
        this.config.oversea = oversea;
        this.configurl = configurl;
        this.url = getUrl(env);
    }

    /**
     * Uses configurl when non-empty, otherwise the default template formatted with projectid. A
     * non-empty env is then inserted after "update." before the download domain, so for env "qa"
     * and domain D, "update.D" becomes "update.qa.D"; a URL without that text stays unchanged.
     */
    private String getUrl(String env) {
        String value = configurl;
        if (TextUtils.isEmpty(value)) {
            value = String.format(Untitles.getUrl(oversea, "https://impression.update.netease.com/orbitv3/android/%s.cfg"), projectid);
        }
        // 按 env 替换下载域名
        if (!TextUtils.isEmpty(env)) {
            String dlDomain = Untitles.getDlDomain(oversea);
            value = value.replace("update." + dlDomain, "update." + env + "." + dlDomain);
        }
        return value;
    }

    public void start() {
        LogUtil.i(TAG, "download config File");
        String cached = null;
        String md5 = null;
        String etagB64 = null;
        String etag = null;

        // 尝试读取缓存
        String bodyB64 = SpUtil.getString(projectid + "_config", null);
        // The decoded cached body is kept for 304 and fallback even when its MD5 does not match
        // the stored one, but the ETag is read only on a match. That way If-None-Match is sent
        // only for the body it was saved with.
        if (!TextUtils.isEmpty(bodyB64)) {
            cached = new String(Base64.decode(bodyB64, Base64.NO_WRAP));
            String cachedMd5 = HashUtil.calculateMd5(cached);
            md5 = SpUtil.getString(projectid + "_config_md5", null);
            if (TextUtils.equals(cachedMd5, md5)) {
                // 尝试读取缓存的etag
                etagB64 = SpUtil.getString(md5 + "_etag", null);
                try {
                    if (!TextUtils.isEmpty(etagB64)) {
                        etag = new String(Base64.decode(etagB64, Base64.NO_WRAP));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "" + e);
                }
            }
        }
        // An ETag that fails checkHeaderValue is dropped and the request goes out unconditional,
        // since OkHttp rejects header values with illegal characters.
        if (etag != null && !Untitles.checkHeaderValue(etag)) {
            LogUtil.e(TAG, "invalid etag: " + etag + ", reset it now.");
            etag = null;
        }

        Request.Builder builder = new Request.Builder();
        builder.url(url).get();
        builder.tag(ConfigTask3.class, this);
        // 设置缓存的etag
        if (etag != null) {
            builder.addHeader("If-None-Match", etag);
        }
        Request request = builder.build();
        // execute blocks the calling thread until the response arrives; an IOException goes to
        // failFallback with the cached body.
        Call call = DownloadClient.getClient(null).newCall(request);
        Response response;
        try {
            response = call.execute();
            LogUtil.i(TAG, "onResponse: " + response);
            onResponse(response, cached, md5, etagB64);
            response.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "" + e);
            failFallback(e.getMessage(), cached);
        }
    }

    public void onResponse(Response response, String cached, String md5, String etagB64) throws IOException {
        String msg = null;
        boolean success = false;
        LogUtil.i(TAG, "config fetch req headers:" + response.request().headers());
        LogUtil.i(TAG, "config fetch resp headers:" + response.headers());
        if (response.isSuccessful()) {
            // 成功
            try {
                String body = response.body().string();
                String etag = response.header("etag");
                // A missing ETag is stored as an empty string, so the next start finds it empty
                // and sends no If-None-Match.
                etagB64 = etag == null ? "" : Base64.encodeToString(etag.getBytes(), Base64.NO_WRAP);
                JSONObject remote = new JSONObject(body);
                LogUtil.i(TAG, "Remote Config File. Info: " + remote);
                config.copy(remote);
                // The MD5 is taken over the same body text that start later decodes and hashes, so
                // the check matches on the next run.
                config.md5 = HashUtil.calculateMd5(body);
                config.etagB64 = etagB64;
                config.append();
                // 缓存
                SpUtil.append(projectid + "_config", Base64.encodeToString(body.getBytes(), Base64.NO_WRAP),
                        projectid + "_config_md5", config.md5,
                        config.md5 + "_etag", etagB64);
                response.body().close();
                success = true;
                // useDefault becomes false only after both parsing and persisting succeed; any
                // exception before that gives the BadContent message and the fallback.
                config.useDefault = false;
            } catch (Exception e) {
                msg = "httpcode=" + (int) HttpCodeConst.Extras.BadContent.code + ", parse remote config content exception";
                LogUtil.w(TAG, msg + " : " + e);
            }
        } else if (304 == response.code()) {
            try {
                // On 304, the cached body, MD5 and ETag read in start are reused and nothing is
                // written back to SpUtil.
                config.copy(new JSONObject(cached));
                config.md5 = md5;
                config.etagB64 = etagB64;
                config.append();
                success = true;
                config.useDefault = false;
            } catch (Exception e) {
                msg = "Parse cached config content exception";
                LogUtil.w(TAG, msg + " : " + e);
            }
        } else {
            msg = "Request remote config error: " + response.code() + "/" + response.message();
        }
        // competeHostEntry runs only after a successful 200 or 304; the fallback path does not
        // call it.
        if (!success) {
            // 失败
            failFallback(msg, cached);
        } else {
            // 读到了json合理值
            config.competeHostEntry();
        }
        // Assigned again after copy and append, so the model ends with this task's oversea value.
        config.oversea = oversea;
    }

    /**
     * A non-empty cached body wins, with useDefault false; otherwise the bundled config for
     * projectid and oversea is used, with useDefault true. A parse exception is swallowed, which
     * also skips append and the oversea assignment.
     */
    private void failFallback(String msg, String cached) {
        try {
            if (!TextUtils.isEmpty(cached)) {
                // 网络读取失败，尝试缓存
                LogUtil.w(TAG, "Local Config File. Error: " + msg + ", Info: " + cached);
                // 尝试使用缓存数据
                config.useDefault = false;
                config.copy(new JSONObject(cached));
            } else {
                // 缓存读取失败，从默认文件读取
                String defaultConfig = ConfigConst.getConfig(projectid, oversea);
                LogUtil.w(TAG, "Default Config File. " + msg + ", Info: " + defaultConfig);
                config.useDefault = true;
                config.copy(new JSONObject(defaultConfig));
            }
            config.append();
            config.oversea = oversea;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
