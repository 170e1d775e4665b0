/*
 * Reads and writes one game's stored state in its own SharedPreferences file: session values, this
 * device's identity and keys, the game's account settings and the user record. Each is kept as
 * JSON text under one key ("device", "module", "user"). The static prefs method is the only place
 * the file name is built, which is how LoginConfig reaches the same file. Every getter returns a
 * new helper sharing this manager's context and appId. Nothing is cached in memory, so each read
 * goes back to the preferences, and each save uses apply, which updates memory at once and writes
 * to disk later.
 */
package com.netease.mpay.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.Logger2;
import com.netease.mpay.storage.module.AccountModule;
import com.netease.mpay.storage.module.DeviceInfo;
import com.netease.mpay.storage.module.User;
import com.netease.mpay.storage.store.AccountStore;
import com.netease.mpay.storage.store.ImageStore;
import com.netease.mpay.widget.ByteStringConverter;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;

/**
 * The module's storage for one game (appId): SharedPreferences "mpay_&lt;appId&gt;" plus the image
 * files.
 */
public class StorageManager {
    private final Context context;
    private final String appId;

    public StorageManager(Context context, String appId) {
        // The application context is kept when there is one, so an Activity passed in isn't held
        // by this object.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appId = appId;
    }

    public static SharedPreferences prefs(Context context, String appId) {
        // Each appId gets its own file, so "g1" uses "mpay_g1", and MODE_PRIVATE keeps that file
        // to this app.
        return context.getSharedPreferences("mpay_" + appId, Context.MODE_PRIVATE);
    }

    private SharedPreferences prefs() {
        return prefs(context, appId);
    }

    public SessionStorage getSessionStorage() {
        return new SessionStorage();
    }

    public DeviceStorage getDeviceStorage() {
        return new DeviceStorage();
    }

    public ModuleStorage getModuleStorage() {
        return new ModuleStorage();
    }

    public AccountStore getAccountRecords() {
        return new AccountStore(context, appId);
    }

    public UserData getUserData() {
        return new UserData();
    }

    public ImageStore getImageStore() {
        return new ImageStore(context);
    }

    /** Values that last for one login session ("session." keys). */
    public class SessionStorage {
        /**
         * All removals go into one editor and one apply, so the session keys are cleared together,
         * and keys without the "session." prefix stay.
         */
        public void clear() {
            SharedPreferences.Editor editor = prefs().edit();
            // The editor's removals take effect only at apply, so the loop walks an unchanged map.
            for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
                if (e.getKey().startsWith("session.")) {
                    editor.remove(e.getKey());
                }
            }
            editor.apply();
        }
    }

    /** This device; made on first read (random id and keys) and kept. */
    public class DeviceStorage {
        /**
         * Returns the stored device when its JSON parses and has device_id, key and aes_key. Those
         * three use getString, so if one is missing the code throws, then builds a new device and
         * overwrites the old record. ext_ci and ci_code read as "" when absent.
         */
        public DeviceInfo read() {
            DeviceInfo info = new DeviceInfo();
            String stored = prefs().getString("device", null);
            try {
                if (stored != null) {
                    JSONObject o = new JSONObject(stored);
                    info.deviceId = o.getString("device_id");
                    info.key = ByteStringConverter.decode(o.getString("key"));
                    info.aesKey = ByteStringConverter.decode(o.getString("aes_key"));
                    info.extCi = o.optString("ext_ci");
                    info.ciCode = o.optString("ci_code");
                    return info;
                }
            } catch (JSONException e) {
                Logger2.logException(e);
            }
            // A fresh identity is made: a 32-character UUID without dashes, two 16-byte keys from
            // SecureRandom, a UUID for ext_ci and a six-digit ci_code.
            SecureRandom random = new SecureRandom();
            info.deviceId = UUID.randomUUID().toString().replace("-", "");
            info.key = new byte[16];
            random.nextBytes(info.key);
            info.aesKey = new byte[16];
            random.nextBytes(info.aesKey);
            info.extCi = UUID.randomUUID().toString();
            // nextInt(900000) gives 0 to 899999, so the code runs from 100000 to 999999. For
            // example, 42 gives "100042".
            info.ciCode = String.valueOf(100000 + random.nextInt(900000));
            // The new device is saved at once so the next read returns these values instead of new
            // random ones.
            save(info);
            return info;
        }

        /**
         * Writes the same keys that read expects. Both key arrays pass through ByteStringConverter
         * on the way in and on the way out, so the encode and decode sides must stay matched.
         */
        public void save(DeviceInfo info) {
            try {
                JSONObject o = new JSONObject();
                o.put("device_id", info.deviceId);
                o.put("key", ByteStringConverter.encode(info.key));
                o.put("aes_key", ByteStringConverter.encode(info.aesKey));
                o.put("ext_ci", info.extCi);
                o.put("ci_code", info.ciCode);
                prefs().edit().putString("device", o.toString()).apply();
            } catch (JSONException e) {
                Logger2.logException(e);
            }
        }
    }

    /** The game's account settings; defaults until the server sent them. */
    public class ModuleStorage {
        /**
         * A missing record gives a plain AccountModule. Only parsing the stored text can throw,
         * and the opt reads can't, so a damaged record also gives all defaults. Absent keys read
         * as false, 0 or null.
         */
        public AccountModule getAccountModule() {
            AccountModule m = new AccountModule();
            String stored = prefs().getString("module", null);
            if (stored == null) {
                return m;
            }
            try {
                JSONObject o = new JSONObject(stored);
                m.reportEnabled = o.optBoolean("report_enabled");
                m.reportConfig = o.optString("report_config", null);
                m.scanConfig = o.optString("scan_config", null);
                m.keepGuestUdid = o.optBoolean("keep_guest_udid");
                m.keepExLoginInfos = o.optBoolean("keep_ex_login_infos");
                m.maxExLoginInfos = o.optInt("max_ex_login_infos");
                m.iosCheckstandFlag = o.optInt("ios_checkstand_flag");
                m.hmCheckstandFlag = o.optInt("hm_checkstand_flag");
                m.h5CheckstandConfig = o.optString("h5_checkstand_config", null);
            } catch (JSONException e) {
                Logger2.logException(e);
            }
            return m;
        }

        /** Keeps the settings as the server sent them (the same keys). */
        public void save(JSONObject config) {
            // The whole object is stored. getAccountModule picks out only the keys it knows, so
            // extra keys are kept but ignored.
            prefs().edit().putString("module", config.toString()).apply();
        }
    }

    /**
     * Reads and writes the user record, which holds urs_pid and display_info.
     */
    public class UserData {
        public User getUser() {
            User user = new User();
            String stored = prefs().getString("user", null);
            if (stored != null) {
                try {
                    JSONObject o = new JSONObject(stored);
                    // The null fallback makes an absent key read as null. This matches save, where
                    // a null field leaves its key out because org.json drops a null value on put.
                    user.ursPid = o.optString("urs_pid", null);
                    user.displayInfo = o.optString("display_info", null);
                } catch (JSONException e) {
                    Logger2.logException(e);
                }
            }
            return user;
        }

        public void save(User user) {
            try {
                JSONObject o = new JSONObject();
                o.put("urs_pid", user.ursPid);
                o.put("display_info", user.displayInfo);
                prefs().edit().putString("user", o.toString()).apply();
            } catch (JSONException e) {
                Logger2.logException(e);
            }
        }
    }
}
