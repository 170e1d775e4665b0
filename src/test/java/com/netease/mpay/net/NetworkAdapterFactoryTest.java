/*
 * Checks that NetworkAdapterFactory picks its inner adapter from the canary feature mpay_network
 * rather than from the locally saved network config. The test is its own ConfigUpdateListener and
 * counts updates, which awaitUpdate polls for. set uses reflection to clear static singletons, so
 * each getInstance call behaves like the first one in a new process. A CanaryServer serves the
 * features. With the feature at 0 the test expects the FetchUrl adapter even though the local
 * config asks for CommonNet, and after the feature is raised to 100 it expects CommonNet.
 */
package com.netease.mpay.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.netease.mpay.canary.CanaryHelper;
import com.netease.ntunisdk.modules.canary.CanaryControl;
import com.netease.ntunisdk.modules.canary.CanaryControlImpl;
import com.netease.ntunisdk.modules.canary.ConfigUpdateListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import standin.CanaryServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkAdapterFactoryTest implements ConfigUpdateListener {
    private Application app;
    private int updates;
    private CanaryServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = CanaryServer.start();
        // clear empties features and recorded requests so that requests.get(0) below is this
        // test's own first request.
        server.clear();
        // After the factory statics are cleared, the canary singleton and CanaryHelper's
        // registered flag are cleared too, so the first getInstance below registers the module's
        // features again.
        newProcess();
        set(CanaryControlImpl.class, "instance", null);
        set(CanaryHelper.class, "registered", false);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the factory and config statics so no other test sees the adapter chosen here.
        newProcess();
    }

    /** The adapter and the network config are made once per process. */
    private static void newProcess() throws Exception {
        set(NetworkAdapterFactory.class, "instance", null);
        set(NetworkConfigManager.class, "appContext", null);
        set(NetworkConfigManager.class, "useCommonNetCache", null);
        set(NetworkConfigManager.class, "hasLocalConfigCache", null);
    }

    /**
     * Writes a static field by name past private access; a renamed field throws
     * NoSuchFieldException and fails the test at setup.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void theCanaryFeatureChoosesTheAdapterOverTheLocalConfig() throws Exception {
        // The local config asks for CommonNet, which the canary feature has to override for the
        // first assert to hold.
        app.getSharedPreferences("mpay_network_config", 0).edit()
                .putBoolean("has_local_config", true).putBoolean("use_commonnet", true).commit();
        server.setFeature("MpaySDK", "mpay_network", 0, true, null, "");
        // The first request registers the module's features, before the host starts the canary.
        NetworkAdapterFactory.getInstance(app);
        Map<String, String> params = new HashMap<>();
        params.put("gameId", "g1");
        params.put("udid", "device-1");
        params.put("appChannel", "app_store");
        CanaryControl.getInstance().addConfigUpdateListener(this);
        CanaryControl.getInstance().initialize(app, params);
        awaitUpdate();
        // The canary request body lists both module features under MpaySDK, which shows the
        // registration ran before initialize.
        JSONObject asked = new JSONObject(server.requests.get(0).getString("body")).getJSONObject("sdk_set");
        assertEquals("[\"mpay_network\",\"mpay_webview\"]", asked.getJSONObject("MpaySDK").getJSONArray("function").toString());
        // newProcess before each getInstance makes the factory choose again using the canary
        // config that was just fetched.
        newProcess();
        assertEquals("Encrypting[FetchUrl]", NetworkAdapterFactory.getInstance(app).getName());

        server.setFeature("MpaySDK", "mpay_network", 100, true, null, "");
        CanaryControl.getInstance().updateCanaryConfigAsync();
        awaitUpdate();
        newProcess();
        assertEquals("Encrypting[CommonNet]", NetworkAdapterFactory.getInstance(app).getName());
    }

    private void awaitUpdate() throws InterruptedException {
        // Up to 2000 rounds of 10 ms, about 20 seconds, idling the main looper each round so
        // anything posted to it runs.
        for (int i = 0; i < 2000 && updates == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one update is expected per wait, and the count is reset so the next wait starts
        // from zero.
        assertEquals(1, updates);
        updates = 0;
    }

    @Override
    public void onConfigUpdated() {
        updates++;
    }

    @Override
    public void onConfigUpdateFailed(String message) {
    }
}
