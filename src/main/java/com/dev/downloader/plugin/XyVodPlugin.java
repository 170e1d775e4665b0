/*
 * Decides whether a download request goes through the PCDN SDK, rewrites and tags the requests it
 * takes, and tracks how many such requests are in flight. A single lazily created instance holds
 * all state: check() sets readiness, and checkAndInit starts the SDK once. Afterwards, intercept
 * consults shouldIntercept, rewrites the URL, tags the request and records it in ongoingPcdnQueue.
 * The tag is later detected on responses by isXySdkStream and collect. Callers must call
 * removePcdnTaskRecord when a recorded download ends, or the concurrency count only grows.
 */
package com.dev.downloader.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.dev.downloader.constant.PluginState;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.PcdnTag;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.utils.HashUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.UniBaseUtil;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import com.onething.xyvod.XYVodSDK;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pcdn 插件
 *
 */
public class XyVodPlugin extends Plugin {

    private static final String TAG = "XyVodPlugin";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile XyVodPlugin instance;

    private XyVodPlugin() {
    }

    /**
     * The unlocked null test avoids locking once the instance exists; the second test inside the
     * lock stops two threads that both saw null from each creating one.
     */
    public static XyVodPlugin getInstance() {
        if (instance == null) {
            synchronized (XyVodPlugin.class) {
                if (instance == null) {
                    instance = new XyVodPlugin();
                }
            }
        }
        return instance;
    }

    /**
     * Set before SDK INIT runs, so initialisation is tried at most once, even when INIT fails or
     * throws; onNetChanged, setNetLimit and version() all require it.
     */
    private boolean didInit = false;
    private String version = null;
    /**
     * Default of 2097152 bytes, replaced by the configured pcdn buffer during checkAndInit;
     * setNetLimit sends it only for a positive limit.
     */
    private long buffer = 2097152L;

    @Override
    protected void check() {
        try {
            Class.forName("com.onething.xyvod.XYVodSDK");
            state = PluginState.Ready;
        } catch (Throwable e) {
            LogUtil.i("KnetH3", "check: " + e);
            state = PluginState.NotReady;
        }
    }

    public void checkAndInit(Context context, ConfigModel3 configModel) {
        if (ready() && !didInit) {
            didInit = true;
            // The cache directory falls back from external cache, to the external "pcdn" files
            // directory, to internal cache; if all three are null, INIT gets a null path.
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = context.getExternalFilesDir("pcdn");
            }
            if (cacheDir == null) {
                cacheDir = context.getCacheDir();
            }
            try {
                // The MD5 of the device id is passed to INIT when it is non-empty; otherwise the
                // raw id is passed.
                String guid = UniBaseUtil.getUDID();
                String guidMd5 = HashUtil.calculateMd5(guid);
                if (!TextUtils.isEmpty(guidMd5)) {
                    guid = guidMd5;
                }
                int resCode = XYVodSDK.INIT(guid, cacheDir != null ? cacheDir.getPath() : null, false, 0);
                // A nonzero INIT result sets NotReady, which later turns off interception and
                // every guarded SDK call.
                if (resCode != 0) {
                    state = PluginState.NotReady;
                } else {
                    XYVodSDK.SET_LOG_ENABLE(pcdnVendorLogLevel());
                    // setBufferSize must run before setNetLimit so that the configured buffer, not
                    // the default, is what gets sent.
                    setBufferSize(configModel.pcdn.buffer);
                    setNetLimit(GlobalOptions.getNetLimit("default"));
                    // 当前版本在黑名单中则关闭 pcdn
                    if (configModel.pcdn.versionBlacklist.contains(version())) {
                        configModel.pcdn.enable = false;
                        LogUtil.i(TAG, "pcdn blacklist close");
                    }
                    XYVodSDK.SET_TOKEN_ID(configModel.projectid + "_android");
                }
                // The degrade manager gets the pcdn config whether or not INIT succeeded.
                if (configModel.pcdn != null) {
                    PcdnDegradeManager.getInstance().touchConfig(configModel.pcdn);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void onNetChanged() {
        if (ready() && didInit) {
            XYVodSDK.NETWORK_CHANGED();
        }
    }

    /**
     * Returns 0 when pcdn log output is none, otherwise the level's ordinal plus one, so the first
     * level maps to 1 and 0 stays reserved for off.
     */
    private static int pcdnVendorLogLevel() {
        if (LogUtil.LogOutput.none == LogUtil.pcdnLogOpen) {
            return 0;
        }
        return LogUtil.pcdnLogLevel.ordinal() + 1;
    }

    public Response intercept(Interceptor.Chain chain, DownFile downFile) throws IOException {
        Request originRequest = chain.request();

        if (shouldIntercept(downFile)) {
            String oldUrl = originRequest.url().toString();
            // A URL the SDK already recognises as its own passes through unchanged and is not
            // recorded again.
            if (!XYVodSDK.IF_XYVOD_URL(oldUrl)) {
                int videoClass = GlobalOptions.mode != GlobalOptions.Mode.Low ? 0x2 : 0x08;
                String newUrl = XYVodSDK.URL_REWRITE(oldUrl, videoClass);
                LogUtil.i(TAG, oldUrl + "  -->  " + newUrl);
                // The PcdnTag added here is what isXySdkStream and collect look for on the
                // response, and each rewrite adds one entry to the concurrency queue.
                originRequest = originRequest.newBuilder()
                        // 设置一个标签
                        .tag(PcdnTag.class, PcdnTag.getInstance())
                        .url(newUrl)
                        .build();
                // 加入统计列表
                appendPcdnTaskRecord(downFile);
            }
        }
        return chain.proceed(originRequest);
    }

    /**
     * Refreshes the degrade manager's config, then allows PCDN only when all of these hold: the
     * file is a patch, the plugin is ready, the degrade manager allows it, the concurrency cap is
     * not hit, base.pcdn is set, and the config is enabled with size at least its limit.
     */
    public boolean shouldIntercept(DownFile downFile) {
        ConfigModel3 configModel = downFile.base.config;
        // 做一下热更新
        PcdnDegradeManager pcdnDegradeManager = PcdnDegradeManager.getInstance();
        if (configModel != null && configModel.pcdn != null) {
            pcdnDegradeManager.touchConfig(configModel.pcdn);
        }
        boolean configAllow = null != configModel && null != configModel.pcdn && configModel.pcdn.enable;
        // 1. 判断大小是否符合条件
        boolean sizeReached = configAllow && downFile.size() >= configModel.pcdn.limit;

        // The cap applies only when the effective max is positive and the file's threadnum exceeds
        // it. Example: max 3, threadnum 4, 3 queued gives no interception; with threadnum 2 the
        // cap never applies.
        int defaultMax = pcdnDegradeManager.effectiveMaxConcurrency();
        // 2. 判断当前并发个数
        boolean concurrencyReached = configAllow && defaultMax > 0 && downFile.base.threadnum > defaultMax &&
                ongoingPcdnQueue.size() >= defaultMax;
        if (concurrencyReached) {
            LogUtil.w(TAG, "reach pcdn max concurrency");
        }
        return downFile.isPatchType() && ready() && pcdnDegradeManager.shouldAllowPcdn() && !concurrencyReached &&
                downFile.base.pcdn && sizeReached;
    }

    /**
     * Fetched lazily and cached once non-empty; before init, or when not ready, returns "unknown"
     * without caching, so a later call can still fetch it.
     */
    public String version() {
        if (TextUtils.isEmpty(this.version) && didInit && ready()) {
            version = XYVodSDK.GET_VERSION();
        }
        return TextUtils.isEmpty(version) ? "unknown" : version;
    }

    /* limit > 0 时使用 buffer，否则传 0 */
    public void setNetLimit(long limit) {
        // Because a failed INIT sets NotReady, this stays a no-op after failed initialisation as
        // well as before checkAndInit.
        if (ready() && didInit) {
            long bufValue = limit > 0 ? buffer : 0;
            XYVodSDK.SET_LONG_VALUE(null, 15, bufValue);
            LogUtil.i(TAG, "xysdk set buffer: " + bufValue);
        }
    }

    private void setBufferSize(long bufferSize) {
        buffer = bufferSize;
    }

    public boolean isXySdkStream(Response originResponse) {
        return ready() && originResponse.request().tag(PcdnTag.class) != null;
    }

    /**
     * One simpleHash per rewritten request, and its size is the count checked in shouldIntercept;
     * the same file can appear more than once, and each remove call drops one matching entry.
     */
    private final ConcurrentLinkedQueue<String> ongoingPcdnQueue = new ConcurrentLinkedQueue<>();

    public void appendPcdnTaskRecord(DownFile downFile) {
        if (downFile != null) {
            ongoingPcdnQueue.add(downFile.simpleHash());
        }
    }

    public void removePcdnTaskRecord(DownFile downFile) {
        if (downFile != null) {
            ongoingPcdnQueue.remove(downFile.simpleHash());
        }
    }

    /**
     * Adds one PCDN count to the report for each tagged response; any Throwable is swallowed so
     * statistics cannot break the download path.
     */
    public synchronized void collect(Response originResponse, ReportInfo pcdnStatistics) {
        try {
            if (ready() && originResponse.request().tag(PcdnTag.class) != null) {
                if (pcdnStatistics != null) {
                    pcdnStatistics.incrPcdnCount();
                } else {
                    LogUtil.e(TAG, "no report info instance");
                }
            }
        } catch (Throwable ignore) {
        }
    }
}
