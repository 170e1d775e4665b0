/*
 * Stand-in for the plug-in host framework (not part of this project). init(Context) reads the
 * asset "ntunisdk_config" (a JSON object): its string values become the host's props, and
 * "PLUGINS" lists the plug-in classes, each created with (Context), given its config values and
 * the context (setCtx), and registered by its channel.
 * "APPLICATION_HOOKS" lists "class#method": static methods that take the Application, run when it is created.
 */
package com.netease.ntunisdk.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SdkMgr {
    private static final String TAG = "SdkMgr";
    private static SdkBase inst;
    private static GameCallback gameCallback;

    public static SdkBase getInst() {
        return inst;
    }

    /** The game's listener for everything the host and the plug-ins answer. */
    public static void setGameCallback(GameCallback callback) {
        gameCallback = callback;
    }

    public static void callGame(String name, String data) {
        UniSdkUtils.i(TAG, "to game: " + name + " " + data);
        GameCallback callback = gameCallback;
        if (callback != null) {
            callback.onCallback(name, data);
        }
    }

    public static synchronized void init(Context context) {
        JSONObject config = readConfig(context);
        HostSdk host = new HostSdk(context);
        inst = host;
        for (Iterator<String> it = config.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = config.opt(key);
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                host.setPropStr(key, String.valueOf(value));
            }
        }
        JSONArray plugins = config.optJSONArray("PLUGINS");
        for (int i = 0; plugins != null && i < plugins.length(); i++) {
            String name = plugins.optString(i);
            try {
                SdkBase sdk = (SdkBase) Class.forName(name).getConstructor(Context.class).newInstance(context);
                sdk.doSepcialConfigVal(config);
                sdk.setCtx(context);
                host.sdkInstMap.put(sdk.getChannel(), sdk);
                UniSdkUtils.i(TAG, "plug-in " + sdk.getChannel() + " = " + name);
            } catch (Throwable t) {
                UniSdkUtils.e(TAG, "plug-in " + name + " not created: " + t);
            }
        }
    }

    /** The host's application hook: each entry of "APPLICATION_HOOKS" is called with the Application. */
    public static void handleOnApplicationCreate(Application app) {
        JSONArray hooks = readConfig(app).optJSONArray("APPLICATION_HOOKS");
        for (int i = 0; hooks != null && i < hooks.length(); i++) {
            String[] hook = hooks.optString(i).split("#");
            try {
                Class.forName(hook[0]).getMethod(hook[1], Application.class).invoke(null, app);
            } catch (Throwable t) {
                UniSdkUtils.e(TAG, "application hook " + hooks.optString(i) + " failed: " + t);
            }
        }
    }

    private static JSONObject readConfig(Context context) {
        try (InputStream in = context.getAssets().open("ntunisdk_config")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "no ntunisdk_config: " + e);
            return new JSONObject();
        }
    }

    /** Each plug-in's init runs; once all have finished, the game hears finishInit and each plug-in sdkInitFinish. */
    static void ntInit(final SdkBase host, final OnFinishInitListener listener) {
        final List<SdkBase> plugins = new ArrayList<>(host.sdkInstMap.values());
        final int[] left = {plugins.size() + 1};
        final OnFinishInitListener counter = new OnFinishInitListener() {
            @Override
            public void finishInit(int code) {
                synchronized (left) {
                    if (--left[0] != 0) {
                        return;
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.finishInit(0);
                        }
                        callGame("finishInit", "0");
                        for (SdkBase sdk : plugins) {
                            sdk.extendFunc("{\"methodId\":\"sdkInitFinish\"}");
                        }
                    }
                });
            }
        };
        for (SdkBase sdk : plugins) {
            try {
                sdk.init(counter);
            } catch (Throwable t) {
                UniSdkUtils.e(TAG, sdk.getChannel() + " init failed: " + t);
                counter.finishInit(-1);
            }
        }
        counter.finishInit(0);
    }

    /** The host's own channel: the login channel of the game. */
    static class HostSdk extends SdkBase {
        HostSdk(Context ctx) {
            super(ctx);
        }

        @Override
        public void init(OnFinishInitListener listener) {
            listener.finishInit(0);
        }

        @Override
        public void login() {
            loginDone(0);
        }

        @Override
        public void logout() {
            resetCommonProp();
            logoutDone(0);
        }

        @Override
        public void openManager() {
        }

        @Override
        public void checkOrder(OrderInfo orderInfo) {
        }

        @Override
        public void upLoadUserInfo() {
        }

        @Override
        public String getLoginUid() {
            return getPropStr("UIN");
        }

        @Override
        public String getLoginSession() {
            return getPropStr("SESSION");
        }

        @Override
        public String getChannel() {
            return getPropStr("CHANNEL", "netease");
        }

        @Override
        protected String getUniSDKVersion() {
            return "1.0";
        }

        @Override
        public void exit() {
            for (SdkBase sdk : new ArrayList<>(sdkInstMap.values())) {
                sdk.exit();
            }
            callGame("exit", "");
        }
    }
}
