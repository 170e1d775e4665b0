/*
 * Sends NetworkRequest2 requests through the CommonNet singleton and converts its Response into a
 * NetworkResponse. The first execute on an adapter instance initializes CommonNet, using
 * double-checked locking on a volatile flag. It tries newInit first and falls back to the legacy
 * init with a region derived from publishArea. doRequest turns the body into a string and calls
 * post or get. toResponse maps the status code, the body and the first value of each header. A
 * non-positive code that comes with a throwable becomes a NetworkException whose numeric code
 * depends on the exception type, and any other unexpected exception is wrapped with code 0.
 */
package com.netease.mpay.net.internal.commonnet;

import android.content.Context;

import com.netease.mpay.Logger2;
import com.netease.mpay.net.NetworkAdapter;
import com.netease.mpay.net.NetworkException;
import com.netease.mpay.net.NetworkRequest2;
import com.netease.mpay.net.NetworkResponse;
import com.netease.ntunisdk.evonet.CommonNet;
import com.netease.ntunisdk.evonet.NetConfig;
import com.netease.ntunisdk.evonet.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

/**
 * CommonNet 适配器
 * 使用 CommonNet SDK 进行网络请求
 */
public class CommonNetAdapter implements NetworkAdapter {

    private final Context context;
    private final String appId;
    private final int publishArea;
    private final boolean debugMode;
    /**
     * The field is volatile so that a thread which reads true on the unlocked fast path in
     * ensureInitialized also sees everything the initializing thread did before setting it.
     */
    private volatile boolean initialized = false;
    private final Object initLock = new Object();

    /**
     * CommonNet 支持的特性
     */
    private static final Set dnsFeatures = new HashSet<>(Arrays.asList(
            "http_dns",
            "cache",
            "domain_fallback",
            "priority"
    ));

    private static final Set interceptFeatures = new HashSet<>(Arrays.asList(
            "chunk_stream",
            "webview_intercept",
            "ntp_time",
            "dns_auto_switch",
            "mock_intercept"
    ));

    public CommonNetAdapter(Context context, String appId, int publishArea, boolean debugMode) {
        // The application context is stored, so holding the adapter does not keep an Activity
        // alive. A null context fails here with NullPointerException.
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.publishArea = publishArea;
        this.debugMode = debugMode;
    }

    @Override
    public NetworkResponse execute(NetworkRequest2 request) throws NetworkException {
        ensureInitialized();
        // Timing starts after initialization, so the first call's init cost is not counted in the
        // network time.
        long startTime = System.currentTimeMillis();

        try {
            com.netease.ntunisdk.evonet.Response commonNetResponse = doRequest(request);
            return toResponse(commonNetResponse, System.currentTimeMillis() - startTime);

        } catch (NetworkException e) {
            // A NetworkException is rethrown as is, so the error code chosen in toResponse is not
            // overwritten by the generic code 0 below.
            throw e;
        } catch (Exception e) {
            Logger2.logException(e);
            throw new NetworkException(0,
                    "CommonNet request failed: " + e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return "CommonNet";
    }

    /**
     * 确保已初始化（只初始化一次）
     */
    private void ensureInitialized() {
        if (!initialized) {
            synchronized (initLock) {
                // The second check inside the lock stops a thread that waited here from
                // initializing again after another thread finished.
                if (!initialized) {
                    // 尝试调用 SDK 新接口 newInit()
                    initNewCommonNet();
                    // The flag is set even if both init paths failed, because legacyInit only logs
                    // its errors. No further initialization is tried for this instance.
                    initialized = true;
                }
            }
        }
    }

    /**
     * 初始化 CommonNet（使用 SDK 新接口 newInit）
     * 调用链：CommonNetAdapter.ensureInitialized() → newInit()
     * 如果 SDK 接口不存在，fallback 到旧的 init() 接口
     */
    private void initNewCommonNet() {
        CommonNet commonNet = CommonNet.getInstance();

        // 尝试调用 SDK 新接口 newInit（需要 Context 参数）
        try {
            // If the linked CommonNet class has no newInit, the call throws NoSuchMethodError at
            // run time. That error, and any other Throwable, leads to legacyInit.
            commonNet.newInit(context, appId, publishArea, debugMode);
            Logger2.debug("CommonNetAdapter: CommonNet.newInit() called, publishArea=" + publishArea);
        } catch (NoSuchMethodError e) {
            // SDK 版本不支持新接口，fallback 到旧接口
            Logger2.error("CommonNetAdapter: CommonNet.newInit() not found, fallback to legacy init()");
            legacyInit(commonNet);
        } catch (Throwable t) {
            Logger2.error("CommonNetAdapter: CommonNet.newInit() failed: " + t.getMessage() + ", fallback to legacy init()");
            legacyInit(commonNet);
        }
    }

    /**
     * 旧版初始化方式（兼容旧版 SDK）
     */
    private void legacyInit(CommonNet commonNet) {
        // 将 publishArea 映射到 region
        int region = 1;
        // Any positive publishArea maps to region 2, and zero or a negative value keeps region 1;
        // for example, publishArea 3 gives region 2.
        if (publishArea > 0) {
            region = 2;
        }

        try {
            commonNet.init(context, appId, region, debugMode);
            Logger2.debug("CommonNetAdapter: CommonNet.init() called, publishArea=" + region);
        } catch (Throwable t) {
            // Init failures are only logged, and execute goes on to send requests anyway.
            Logger2.error("CommonNetAdapter: CommonNet.init() failed: " + t.getMessage());
        }
    }

    /**
     * 发送网络请求
     */
    private com.netease.ntunisdk.evonet.Response doRequest(NetworkRequest2 request) {
        CommonNet commonNet = CommonNet.getInstance();
        NetConfig config = toNetConfig(request);

        // The caller's headers are copied into a fresh HashMap because that is the map type handed
        // to CommonNet's post and get.
        HashMap<String, String> headers = new HashMap<>(request.getHeaders());

        if (request.isPost()) {
            // A POST without a body sends an empty string rather than null.
            String body = "";
            if (request.getBody() != null) {
                try {
                    // The body is decoded as UTF-8, and the platform default charset is used only
                    // if that call throws. Bytes that are not valid UTF-8 come out as replacement
                    // characters, so binary bodies do not survive this conversion.
                    body = new String(request.getBody(), "UTF-8");
                } catch (Exception e) {
                    body = new String(request.getBody());
                }
            }
            return commonNet.post(request.getUrl(), headers, body, config);
        } else {
            return commonNet.get(request.getUrl(), headers, config);
        }
    }

    private NetConfig toNetConfig(NetworkRequest2 request) {
        // Only the two timeouts are carried into NetConfig.
        NetConfig config = new NetConfig(
                request.getConnectionTimeoutMs(),
                request.getSocketTimeoutMs()
        );

        return config;
    }

    /**
     * 转换响应
     *
     * @param commonNetResponse CommonNet 响应
     * @param elapsedTime       耗时
     */
    private NetworkResponse toResponse(com.netease.ntunisdk.evonet.Response commonNetResponse, long elapsedTime) throws NetworkException {
        int code = commonNetResponse.httpCode;

        // 转换 body
        byte[] body = null;
        String bodyStr = commonNetResponse.httpBody;
        if (bodyStr != null) {
            try {
                // The response text is encoded back to UTF-8 bytes, with the same fallback to the
                // default charset.
                body = bodyStr.getBytes("UTF-8");
            } catch (Exception e) {
                body = bodyStr.getBytes();
            }
        }

        // 转换 headers
        Map<String, String> headers = flattenHeaders(commonNetResponse.headers);

        // 检查错误
        if (code <= 0 && commonNetResponse.throwable != null) {
            // An exception is raised only when the code is zero or negative and a throwable is
            // present. A positive code that comes with a throwable is still returned as a normal
            // response.
            throw toNetException(commonNetResponse.throwable, code);
        }

        // A non-positive code without a throwable is reported as 200. For example, httpCode 0 with
        // no throwable gives 200, while 404 stays 404.
        return new NetworkResponse.NetworkResponseBuilder(code > 0 ? code : 200)
                .setBody(body)
                .setHeaders(headers)
                .setNetworkTimeMs(elapsedTime)
                .build();
    }

    private Map<String, String> flattenHeaders(Map<String, List<String>> headers) {
        if (headers == null || headers.isEmpty()) {
            // A missing or empty header map gives null, not an empty map.
            return null;
        }

        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            // Entries with a null key or no values are dropped, and a header with several values
            // keeps only its first; for example, two Set-Cookie values leave just the first.
            if (key != null && values != null && !values.isEmpty()) {
                // 取第一个值
                result.put(key, values.get(0));
            }
        }
        return result;
    }

    private NetworkException toNetException(Throwable t, int httpCode) {
        String message = t.getMessage();
        int errorCode = 0;

        // The order of these checks matters. SocketTimeoutException, UnknownHostException,
        // ConnectException and SSLException are all subclasses of IOException, so they must be
        // tested before the generic IOException branch.
        if (t instanceof SocketTimeoutException) {
            // The two timeout kinds are told apart by a case-sensitive search for "connect" in the
            // message. A null message counts as a read timeout and gives code 103.
            if (message != null && message.contains("connect")) {
                errorCode = 102;
                message = "Connection timeout";
            } else {
                errorCode = 103;
                message = "Read timeout";
            }
        } else if (t instanceof UnknownHostException) {
            errorCode = 101;
            message = "DNS resolution failed";
        } else if (t instanceof ConnectException) {
            errorCode = 102;
            message = "Connection failed";
        } else if (t instanceof SSLException) {
            errorCode = 104;
            message = "SSL error";
        } else if (t instanceof IOException) {
            errorCode = 3;
            message = "IO error";
        } else {
            // Throwables that are not IOExceptions keep error code 0, and their original message
            // is prefixed.
            message = "Request failed: " + message;
        }

        return new NetworkException(errorCode, message, t);
    }
}
