/*
 * Drives the canary control module under Robolectric against a local CanaryServer. Each test
 * clears the module's single instance, registers SDK "S" with its features, initializes it with
 * fixed game, device and channel values, and waits for the first listener event. The assertions
 * then compare two views of the config. The session view is decided from the config cached before
 * initialize and stays fixed for the run. The latest view is replaced by each fetch. Fetches are
 * read back from the server's recorded requests, and a host HttpClient can replace the default
 * client until tearDown restores it.
 */
package com.netease.ntunisdk.modules.canary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.netease.ntunisdk.modules.canary.http.HttpClient;
import com.netease.ntunisdk.modules.canary.http.HttpClientProvider;
import com.netease.ntunisdk.modules.canary.http.HttpMethod;
import com.netease.ntunisdk.modules.canary.model.Feature;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;
import com.netease.ntunisdk.modules.canary.model.SDKInfo;
import com.netease.ntunisdk.modules.canary.http.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.CanaryServer;

@RunWith(RobolectricTestRunner.class)
public class CanaryControlTest {
    private Application app;
    private CanaryServer server;
    /**
     * Listener callbacks in arrival order, as "updated" or "failed: " plus the message. Tests
     * count its entries to know when an asynchronous fetch has finished.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = CanaryServer.start();
        server.clear();
        // A new process: the module's one instance is made anew.
        Field instance = CanaryControlImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Restores the default client after a test that installed its own through setHttpClient,
        // so the next test's fetch reaches the local server again.
        HttpClientProvider.resetToDefault();
    }

    /**
     * Starts one session. Any given config string is first written under "cached_config" in the
     * "canary_control_config" preferences, so initialize finds it. The SDK and the recording
     * listener are set up before initialize, so the fetch covers the features and its outcome is
     * recorded. The method then blocks until exactly one event exists, so callers always assert on
     * a finished first fetch.
     */
    private ICanaryControl start(String cachedConfig, Feature... features) {
        if (cachedConfig != null) {
            // commit() writes synchronously, so the value is stored before initialize can read it.
            app.getSharedPreferences("canary_control_config", 0).edit().putString("cached_config", cachedConfig).commit();
        }
        ICanaryControl canary = CanaryControl.getInstance();
        canary.registerSDK(new SDKInfo("S", "1.0", Arrays.asList(features)));
        canary.addConfigUpdateListener(new ConfigUpdateListener() {
            @Override
            public void onConfigUpdated() {
                events.add("updated");
            }

            @Override
            public void onConfigUpdateFailed(String message) {
                events.add("failed: " + message);
            }
        });
        // These three values feed the fingerprint source, the request URI and the request body
        // checked in the first test.
        Map<String, String> params = new HashMap<>();
        params.put("gameId", "g1");
        params.put("udid", "device-1");
        params.put("appChannel", "app_store");
        canary.initialize(app, params);
        await(() -> events.size() == 1);
        return canary;
    }

    /**
     * Polls the condition up to 2000 times. Each round runs the main looper's queued tasks and
     * then sleeps 20 ms, so results a worker thread posts to the main thread get delivered. That
     * allows roughly 40 seconds before the final assertTrue fails.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds the FeatureContext whose single value is the product-side switch read by the enable
     * checks and executeFeature.
     */
    private static FeatureContext productSwitch(String value) {
        return new FeatureContext(value);
    }

    @Test
    public void initializeFetchesTheConfigOfTheRegisteredFeaturesAndCachesIt() throws Exception {
        // A file in the app's external files dir sets env staging and debug 1. They appear below
        // as debug=1 in the fingerprint source and as env=staging&debug=true in the URI.
        Files.write(new File(app.getExternalFilesDir(null), "UNISDK_CANARY_CONTROL").toPath(),
                "{\"env\":\"staging\",\"debug\":\"1\"}".getBytes(StandardCharsets.UTF_8));
        server.setFeature("S", "f", 100, false, null, "x1");
        ICanaryControl canary = start(null, new Feature("f", null, null, "d"));

        assertEquals(Arrays.asList("updated"), events);
        JSONObject request = server.requests.get(0);
        assertEquals("cfg.cdn.domestic.example", request.getString("host"));
        // The seed is the udid's String hashCode read as an unsigned 32-bit value, modulo 100, so
        // it lies in 0 to 99. The 0xFFFFFFFFL mask keeps a negative hashCode from giving a
        // negative remainder: -1 becomes 4294967295, which gives 95.
        int seed = (int) (("device-1".hashCode() & 0xFFFFFFFFL) % 100);
        // The source is newline-joined key=value lines in a fixed order, ending with one
        // channel:SDK=version line per registered SDK. Any change in order or spelling changes the
        // SHA-256.
        String source = "gameid=g1\nplatform=Android\npackagename=" + app.getPackageName()
                + "\nappchannel=app_store\ndebug=1\nd_s=" + seed + "\nchannel:S=1.0";
        // Lowercase hex, two digits per byte; b & 0xff turns a negative byte into 0 to 255 before
        // formatting.
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8))) {
            sha.append(String.format("%02x", b & 0xff));
        }
        assertEquals(sha.toString(), canary.getFingerprint());
        assertEquals(seed, canary.getDeviceSeed());
        assertEquals("/g1/sdk/get_sdk_config_info?fingerprint=" + sha + "&d_s=" + seed + "&platform=Android"
                + "&app_channel=app_store&packagename=" + app.getPackageName() + "&env=staging&debug=true",
                request.getString("uri"));
        JSONObject body = new JSONObject(request.getString("body"));
        assertEquals("device-1", body.getString("udid"));
        // The entry for S inside sdk_set is itself a JSON string, not an object, holding the SDK
        // version and the registered function names.
        assertEquals("{\"sdk_version\":\"1.0\",\"function\":[\"f\"]}", body.getJSONObject("sdk_set").getString("S"));

        // The Sync calls read the latest view, which this fetch has just filled.
        assertTrue(canary.isFeatureEnabledSync("S", "f", productSwitch(null)));
        assertEquals("x1", canary.getFeatureExtraSync("S", "f"));
        // The session's view stays as it was at the start (no cache then).
        assertFalse(canary.isFeatureEnabled("S", "f", productSwitch(null)));
        // The fetched answer is written back under the same preference key, where the next
        // session's start reads it.
        String cached = app.getSharedPreferences("canary_control_config", 0).getString("cached_config", "");
        assertEquals("x1", new JSONObject(cached).getJSONObject("result_set").getJSONObject("S")
                .getJSONObject("f").getString("extra"));
    }

    @Test
    public void theCachedConfigDecidesTheSessionInItsOrderOfRules() {
        // The cached config shows the order of the rules. An overlay entry decides on its own:
        // forcedOff stays off with switch "1", and forcedGray stays on with "0". Without an
        // overlay, a non-null switch decides, so "0" turns gray off. Only a null switch falls back
        // to is_selected_for_gray_release. A feature missing from the config follows the switch
        // and is off when the switch is null.
        ICanaryControl canary = start("{\"code\":200,\"subcode\":1,\"result_set\":{\"S\":{"
                + "\"forcedOff\":{\"overlay\":true,\"enabled\":false,\"is_selected_for_gray_release\":true},"
                + "\"forcedGray\":{\"overlay\":true,\"is_selected_for_gray_release\":true,\"extra\":\"e\"},"
                + "\"gray\":{\"overlay\":false,\"is_selected_for_gray_release\":true}}}}",
                new Feature("gray", context -> "default", context -> "canary", "d"));

        assertFalse(canary.isFeatureEnabled("S", "forcedOff", productSwitch("1")));
        assertTrue(canary.isFeatureEnabled("S", "forcedGray", productSwitch("0")));
        assertFalse(canary.isFeatureEnabled("S", "gray", productSwitch("0")));
        assertTrue(canary.isFeatureEnabled("S", "gray", productSwitch(null)));
        assertTrue(canary.isFeatureEnabled("S", "unknown", productSwitch("1")));
        assertFalse(canary.isFeatureEnabled("S", "unknown", productSwitch(null)));
        assertEquals("e", canary.getFeatureExtra("S", "forcedGray"));
        // executeFeature returns the feature's second function's result when the feature is
        // enabled and the first otherwise. forcedGray yields null because no Feature of that name
        // was registered.
        assertEquals("canary", canary.executeFeature("S", "gray", productSwitch(null)));
        assertEquals("default", canary.executeFeature("S", "gray", productSwitch("0")));
        assertNull(canary.executeFeature("S", "forcedGray", productSwitch(null)));
        // The fetch (the server holds none of them) changed the latest view only.
        assertFalse(canary.isFeatureEnabledSync("S", "gray", productSwitch(null)));
    }

    @Test
    public void uploadLogProxyHandsOverTheCachedAndTheFetchedConfigOnce() throws Exception {
        // As the second upload shows, the server answers f with enabled false and overlay true,
        // the opposite of the cached entry, so the two records can be told apart.
        server.setFeature("S", "f", 0, true, null, "");
        ICanaryControl canary = start("{\"code\":200,\"subcode\":1,\"result_set\":{\"S\":{"
                + "\"f\":{\"overlay\":false,\"is_selected_for_gray_release\":true}}}}", new Feature("f", null, null, "d"));
        List<JSONObject> uploaded = new ArrayList<>();
        Proxy<Void, String> uploader = json -> {
            try {
                uploaded.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return null;
        };

        // Two calls deliver only two records: one canary_local from the cached config and one
        // canary_remote carrying the fingerprint from the fetch. So neither record is handed over
        // again on the second call.
        canary.uploadLogProxy(uploader);
        canary.uploadLogProxy(uploader);

        assertEquals(2, uploaded.size());
        assertEquals("canary_local", uploaded.get(0).getString("step"));
        assertEquals("{\"enabled\":true,\"overlay\":false}", uploaded.get(0).getJSONObject("config").getJSONObject("S").getString("f"));
        assertEquals("canary_remote", uploaded.get(1).getString("step"));
        assertEquals(canary.getFingerprint(), uploaded.get(1).getString("fingerprint"));
        assertEquals("{\"enabled\":false,\"overlay\":true}", uploaded.get(1).getJSONObject("config").getJSONObject("S").getString("f"));
    }

    @Test
    public void updatingOneFeatureChangesBothViewsOfItAndKeepsTheServersEnabled() throws Exception {
        // Nothing is cached and the server holds nothing at start. f and g are put on the server
        // only after the first fetch.
        ICanaryControl canary = start(null, new Feature("f", null, null, "d"), new Feature("g", null, null, "d"));
        server.setFeature("S", "f", 100, true, false, "");
        server.setFeature("S", "g", 100, false, null, "");

        // Only f of S is requested. Both views of f now follow the server's answer, which stays
        // off even with switch "1". g, not requested, is off in both views.
        canary.updateCanaryConfigAsync("S", "f");
        await(() -> events.size() == 2);

        assertEquals("updated", events.get(1));
        assertFalse(canary.isFeatureEnabled("S", "f", productSwitch("1")));
        assertFalse(canary.isFeatureEnabledSync("S", "f", productSwitch("1")));
        assertFalse(canary.isFeatureEnabled("S", "g", productSwitch(null)));
        assertFalse(canary.isFeatureEnabledSync("S", "g", productSwitch(null)));
    }

    @Test
    public void aHostsHttpClientCarriesTheFetchAndAnErrorAnswerKeepsTheConfig() {
        List<String> sent = new ArrayList<>();
        // The host client is set before start, so both initialize's fetch and the later update go
        // through requestWithBody and never reach the local server.
        CanaryControl.getInstance().setHttpClient(new HttpClient() {
            @Override
            public void request(HttpMethod method, String url, Map<String, String> headers, Map<String, String> params,
                                com.netease.ntunisdk.modules.canary.http.HttpCallback callback) {
            }

            @Override
            public void requestWithBody(HttpMethod method, String url, Map<String, String> headers, String body,
                                        com.netease.ntunisdk.modules.canary.http.HttpCallback callback) {
                sent.add(method + " " + url);
                // The first answer is HTTP 200 with a body whose code is 500, reported as a server
                // error with its subcode and status. The second has status -999 and a plain-text
                // body, which the module reports as code=501.
                callback.onFinish(sent.size() == 1 ? new Response(200, "{\"code\":500,\"subcode\":0,\"status\":\"busy\"}")
                        : new Response(-999, "Connection refused"));
            }
        });
        ICanaryControl canary = start(null, new Feature("f", null, null, "d"));
        canary.updateCanaryConfigAsync();
        await(() -> events.size() == 2);

        assertTrue(sent.get(0).startsWith("POST https://cfg.cdn.domestic.example/g1/sdk/get_sdk_config_info?"));
        assertEquals("failed: Server returned error: code=500 subcode=0 status=busy", events.get(0));
        assertTrue(events.get(1), events.get(1).startsWith("failed: Server returned error: code=501"));
        assertTrue(server.requests.isEmpty());
    }
}
