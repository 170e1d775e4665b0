/*
 * Carries one anti-addiction event for a player session: its type, its login, role and device
 * identifiers, its online time and its quit reason. An event is built from a role, derived from
 * another event with a new type, copied, or restored from the JSON that toJson writes. Every
 * constructor except the empty one stamps a key from elapsedRealtime, and the queue tracks the
 * event by that key. generateAASRequest chooses the server request from the type's ordinal, and
 * update copies the server's role-enter serial into enter, timing and quit events of the same
 * sdkUid.
 */
package com.netease.ntunisdk.aas;

import android.os.SystemClock;

import com.netease.ntunisdk.aas.net.AasBaseRequest;
import com.netease.ntunisdk.aas.net.AasConfigRequest;
import com.netease.ntunisdk.aas.net.ClientQueryRequest;
import com.netease.ntunisdk.aas.net.GameStateResponse;
import com.netease.ntunisdk.aas.net.RealNameCheckRequest;
import com.netease.ntunisdk.aas.wigdet.AasLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GameEvent {
    public String sdkVersion;
    public String appChannel;
    public String loginChannel;
    public String loginSN;
    public String roleEnterSN;
    public String udid;
    public int aid;
    public String sdkUid;
    public int hostId;
    public String roleId;
    public String username;
    public long onlineTime = 0;
    public long timeStamp;
    public GameEventType type;
    public String key;
    /**
     * Starts as -1, QUIT_OTHERS, until a reason is set; the QUIT_ codes below are the values
     * stored here and sent as quit_reason.
     */
    public int quitReason = -1;
    /**
     * Default platform, also the fallback fromJson uses when the key is absent.
     */
    public String platform = "ad";
    public boolean fromHistory = false;

    /**
     * Quits restored from storage are replayed with QUIT_LAST, code 1.
     */
    public static final int QUIT_OTHERS = -1;
    public static final int QUIT_LAST = 1;
    public static final int QUIT_NO_TIME_LEFT = 2;
    public static final int QUIT_CURFEW = 3;
    public static final int QUIT_GUEST_BIND = 4;
    public static final int QUIT_SWITCH_ACCOUNT = 5;
    public static final int QUIT_ROLE_QUIT = 6;
    public static final int QUIT_FOREGROUND = 7;
    public static final int QUIT_REALNAME = 8;
    public static final int TIMEING_REASON = 1;

    /**
     * Leaves aid, hostId and roleId unset, so an event built this way sends zero or null for them.
     */
    public GameEvent(GameEventType type, String udid, String sdkUid, String loginChannel, String loginSN, String platform, String username) {
        this.type = type;
        this.udid = udid;
        this.sdkUid = sdkUid;
        this.loginChannel = loginChannel;
        this.loginSN = loginSN;
        this.platform = platform;
        this.username = username;
        // Keys are elapsed-realtime milliseconds as text, so they grow with creation time, and two
        // events made in the same millisecond get the same key.
        this.key = String.valueOf(SystemClock.elapsedRealtime());
    }

    public GameEvent() {
    }

    /**
     * A null role leaves every identifier unset but still sets the type and a key; loginSN comes
     * from the role's clientLoginSN.
     */
    public GameEvent(GameEventType type, GameRole gameRole) {
        this.type = type;
        if (gameRole != null) {
            this.loginChannel = gameRole.loginChannel;
            this.loginSN = gameRole.clientLoginSN;
            this.udid = gameRole.udid;
            this.aid = gameRole.aid;
            this.sdkUid = gameRole.sdkUid;
            this.hostId = gameRole.hostId;
            this.roleId = gameRole.roleId;
            this.platform = gameRole.platform;
            this.username = gameRole.username;
        }
        this.key = String.valueOf(SystemClock.elapsedRealtime());
    }

    /**
     * Copies the session fields, including online time, role-enter serial and timestamp, but takes
     * a fresh key, leaves quitReason at -1 and leaves appChannel and sdkVersion unset, so the
     * result is a separate queue entry.
     */
    public GameEvent(GameEventType type, GameEvent gameEvent) {
        this.type = type;
        this.loginChannel = gameEvent.loginChannel;
        this.loginSN = gameEvent.loginSN;
        this.udid = gameEvent.udid;
        this.aid = gameEvent.aid;
        this.sdkUid = gameEvent.sdkUid;
        this.hostId = gameEvent.hostId;
        this.roleId = gameEvent.roleId;
        this.onlineTime = gameEvent.onlineTime;
        this.roleEnterSN = gameEvent.roleEnterSN;
        this.timeStamp = gameEvent.timeStamp;
        this.platform = gameEvent.platform;
        this.username = gameEvent.username;
        this.key = String.valueOf(SystemClock.elapsedRealtime());
    }

    public boolean isRelyOnRoleSN() {
        return GameEventType.TIMING == this.type || GameEventType.QUIT == this.type;
    }

    public boolean isRelevant(GameEvent event) {
        if (event == null) {
            return false;
        }
        // This event's loginSN and sdkUid must be non-null or equals throws; e.g. the same loginSN
        // with sdkUid "u" against "v" gives false.
        return this.loginSN.equals(event.loginSN) && this.sdkUid.equals(event.sdkUid);
    }

    /**
     * Unlike the type-changing constructor, keeps the key and quitReason, so the copy stands for
     * the same queue entry; appChannel, sdkVersion and fromHistory are not copied.
     */
    public GameEvent copy() {
        GameEvent gameEvent = new GameEvent();
        gameEvent.type = this.type;
        gameEvent.loginChannel = this.loginChannel;
        gameEvent.loginSN = this.loginSN;
        gameEvent.udid = this.udid;
        gameEvent.aid = this.aid;
        gameEvent.sdkUid = this.sdkUid;
        gameEvent.hostId = this.hostId;
        gameEvent.roleId = this.roleId;
        gameEvent.onlineTime = this.onlineTime;
        gameEvent.roleEnterSN = this.roleEnterSN;
        gameEvent.timeStamp = this.timeStamp;
        gameEvent.quitReason = this.quitReason;
        gameEvent.platform = this.platform;
        gameEvent.key = this.key;
        gameEvent.username = this.username;
        return gameEvent;
    }

    public AasBaseRequest generateAASRequest() {
        AASConfig config = AntiAddiction.getInstance().getConfig();
        // Branches on the ordinal, so reordering GameEventType changes the request: 0 INIT asks
        // for config, 2 CHECK_QUERY and 6 QUERY make a client query, 7 IS_NEED_REALNAME makes a
        // real-name check, and every other type, including CHECK_ENTER, ENTER, TIMING and QUIT,
        // goes to the channel stub with this event.
        int ordinal = this.type.ordinal();
        if (ordinal == 0) {
            // appChannel and sdkVersion are read only here; no constructor, copy or fromJson sets
            // them.
            return new AasConfigRequest(config.getMainApiPrefix(), config.gameId, this.loginChannel, this.appChannel, this.sdkVersion, this.platform);
        } else if (ordinal != 2 && ordinal != 6) {
            if (ordinal == 7) {
                return new RealNameCheckRequest(config.getMainApiPrefix(), this.udid, this.sdkUid, this.loginChannel, this.platform);
            }
            return config.channelStub.createRequest(config, this);
        } else {
            return new ClientQueryRequest(config.getMainApiPrefix(), this.loginSN, this.sdkUid, this.loginChannel, this.platform, this.username);
        }
    }

    public boolean update(GameEvent curEvent, GameStateResponse player) {
        if (curEvent == null) {
            return false;
        }
        GameEventType type = this.type;
        // Only enter, timing and quit events take the serial, and only when curEvent's sdkUid
        // matches; the result tells whether it was set, and player must be non-null on that path.
        if (type == GameEventType.ENTER || type == GameEventType.TIMING || type == GameEventType.QUIT) {
            if (!curEvent.sdkUid.equals(this.sdkUid)) {
                return false;
            }
            this.roleEnterSN = player.roleEnterSn;
            return true;
        }
        return false;
    }

    public String getKey() {
        return this.key;
    }

    public void setTimeStamp(long j) {
        this.timeStamp = j;
    }

    public void setRoleEnterSN(String str) {
        this.roleEnterSN = str;
    }

    public void setOnlineTime(long j) {
        // Negative times are clamped, so setOnlineTime(-5) stores 0.
        if (j < 0) {
            j = 0;
        }
        this.onlineTime = j;
    }

    public void setQuitReason(int reason) {
        this.quitReason = reason;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("client_login_sn", this.loginSN);
            json.put("role_enter_sn", this.roleEnterSN);
            json.put("login_channel", this.loginChannel);
            json.put("udid", this.udid);
            json.put("aid", this.aid);
            json.put("sdkuid", this.sdkUid);
            json.put("hostid", this.hostId);
            json.put("roleid", this.roleId);
            json.put("online_time", this.onlineTime);
            json.put("quit_reason", this.quitReason);
            // The type is saved as its ordinal, which fromJson maps back through values(), so
            // stored events read correctly only while the enum order stays the same.
            json.put("type", this.type.ordinal());
            json.put("key", this.key);
            json.put("platform", this.platform);
            json.put("username", this.username);
        } catch (JSONException e) {
            AasLog.logger.w(AasLog.formatLog("AAS-Core", "toJson failed"));
            AasLog.logger.logStackTrace(e);
        }
        return json.toString();
    }

    /**
     * Missing keys read as 0 or an empty string, except platform, which defaults to "ad", and
     * type, which defaults to index 5 (QUIT). A missing quit_reason reads as 0, not -1. Text that
     * is not a JSON object, or a type out of range, leaves the constructor defaults, including a
     * null type.
     */
    public static GameEvent fromJson(String jsonStr) {
        GameEvent gameEvent = new GameEvent();
        try {
            JSONObject jSONObjectOption = new JSONObject(jsonStr);
            gameEvent.loginChannel = jSONObjectOption.optString("login_channel");
            gameEvent.loginSN = jSONObjectOption.optString("client_login_sn");
            gameEvent.roleEnterSN = jSONObjectOption.optString("role_enter_sn");
            gameEvent.udid = jSONObjectOption.optString("udid");
            gameEvent.aid = jSONObjectOption.optInt("aid");
            gameEvent.sdkUid = jSONObjectOption.optString("sdkuid");
            gameEvent.hostId = jSONObjectOption.optInt("hostid");
            gameEvent.roleId = jSONObjectOption.optString("roleid");
            gameEvent.onlineTime = jSONObjectOption.optLong("online_time");
            gameEvent.quitReason = jSONObjectOption.optInt("quit_reason");
            gameEvent.platform = jSONObjectOption.optString("platform", "ad");
            gameEvent.username = jSONObjectOption.optString("username");
            int optInt = jSONObjectOption.optInt("type", 5);
            gameEvent.type = GameEventType.values()[optInt];
            // A missing key reads as an empty string, which GameEventQueue skips when it loads or
            // offers events.
            gameEvent.key = jSONObjectOption.optString("key");
        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
            AasLog.logger.w(AasLog.formatLog("AAS-Core", "fromJson failed"));
            AasLog.logger.logStackTrace(e);
        }
        return gameEvent;
    }
}
