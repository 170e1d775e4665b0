/*
 * Builds one shared NetworkAdapter for the process on first use. getInstance initializes
 * NetworkConfigManager and NetworkInitReceiver with the application context, asks
 * createBaseAdapter for a CommonNet or FetchUrl adapter, and wraps the result in
 * EncryptingNetworkAdapter. The base choice is made once, and getInstance does not re-check the
 * flags after an instance exists.
 */
package com.netease.mpay.net;

import android.content.Context;

import com.netease.mpay.AppContext;
import com.netease.mpay.Logger2;
import com.netease.mpay.ThirdPartySupport;
import com.netease.mpay.net.adapter.EncryptingNetworkAdapter;
import com.netease.mpay.net.internal.commonnet.CommonNetAdapter;
import com.netease.mpay.net.internal.fetchurl.FetchUrlAdapter;

/**
 * Central factory for NetworkAdapter selection and lifecycle.
 *
 * 决策流程（简化版）：
 * 1. Canary feature flag "mpay_network"
 *    - 如果 Canary 下发了值，优先使用 Canary 的值
 *    - Canary true  → 使用 CommonNet
 *    - Canary false → 使用 FetchUrl
 * 2. 如果 Canary 没有下发（null）
 *    - 使用本地配置
 * 3. 如果没有本地配置
 *    - 默认使用 FetchUrl
 *
 * 若 CommonNet 库不可用，则回退到 FetchUrl。
 */
public abstract class NetworkAdapterFactory {

    private static volatile NetworkAdapter instance;
    private static final Object lock = new Object();


    public static NetworkAdapter getInstance(Context context) {
        // Reading the volatile field once into a local gives a lock-free fast path; the second
        // check under the lock stops two threads from both building an adapter.
        NetworkAdapter local = instance;
        if (local != null) {
            return local;
        }
        synchronized (lock) {
            local = instance;
            if (local != null) {
                return local;
            }

            Context appContext = context.getApplicationContext();
            // Must run before createBaseAdapter: without the stored context, the local-config
            // lookup reads as absent, and only the Canary flag can select CommonNet.
            NetworkConfigManager.init(appContext);
            NetworkInitReceiver.init(appContext);
            instance = wrapWithEncryption(appContext);

            // 记录创建日志
            logCreated(instance);
            return instance;
        }
    }

    /**
     * 创建适配器（带加密层包装）。
     *
     * @param context 应用上下文
     * @return 包装后的 NetworkAdapter
     */
    private static NetworkAdapter wrapWithEncryption(Context context) {
        NetworkAdapter base = createBaseAdapter(context);
        Logger2.d("NetworkAdapterFactory: Wrapping with EncryptingNetworkAdapter (dynamic switch check)");
        return new EncryptingNetworkAdapter(base);
    }

    private static NetworkAdapter createBaseAdapter(Context context) {
        if (!NetworkConfigManager.isUseCommonNet()) {
            return createFetchUrlAdapter();
        }
        // The config may ask for CommonNet while its library is absent at runtime; that case falls
        // back to FetchUrl.
        if (!ThirdPartySupport.ModuleSupport.isCommonNetPresent()) {
            Logger2.e("NetworkAdapterFactory: CommonNet library not found, fallback to FetchUrl");
            return createFetchUrlAdapter();
        }
        return createCommonNetAdapter(context);
    }

    private static CommonNetAdapter createCommonNetAdapter(Context context) {
        String gameId = AppContext.jfGameId;
        // A null or empty game id becomes "0" rather than failing creation.
        if (gameId == null || gameId.isEmpty()) {
            Logger2.e("NetworkAdapterFactory: JF_GAME_ID not set, using default: 0");
            gameId = "0";
        }
        int netEnv = 0;
        return new CommonNetAdapter(context, gameId, netEnv, false);
    }

    private static FetchUrlAdapter createFetchUrlAdapter() {
        return new FetchUrlAdapter();
    }

    /**
     * The source is looked up again at log time, so it reflects the flags at that moment.
     */
    private static void logCreated(NetworkAdapter adapter) {
        Logger2.d("NetworkAdapterFactory: NetworkAdapter created: "
                + adapter.getName()
                + " (source=" + NetworkConfigManager.getSource() + ")");
    }
}
