/*
 * Base for game event requests that share JSON headers, a common JSON body drawn from a GameEvent,
 * and one parser that turns the reply into a GameStateResponse. Subclasses supply the path and
 * extend createJSONData by calling this version first and then adding their own keys. The parser
 * maps the reply's "rm" string to a real-name status through parseAgeRange, and it reports code,
 * subcode and rm to the Tracker.
 */
package com.netease.ntunisdk.aas.net;

import android.text.TextUtils;

import com.netease.ntunisdk.aas.AntiAddiction;
import com.netease.ntunisdk.aas.GameEvent;
import com.netease.ntunisdk.aas.GameEventType;
import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.aas.wigdet.Tracker;
import com.netease.ntunisdk.core.logs.Logger;
import com.netease.ntunisdk.core.network.UrlResponse;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GameEventRequest extends AasBaseRequest {

    /**
     * The event whose fields fill the body; parseResponse also reads its type.
     */
    public final GameEvent event;

    public GameEventRequest(String uid, String apiSuffix, GameEvent event) {
        super(uid, apiSuffix);
        this.event = event;
    }

    @Override
    public final HashMap createHeaders() {
        HashMap headers = new HashMap();
        putCommonHeaders(headers);
        headers.put("Content-type", "application/json");
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * Common body params of the game event requests
     */
    @Override
    public JSONObject createJSONData() {
        JSONObject root = new JSONObject();

        try {
            root.put("platform", event.platform);

            root.put("udid", event.udid);
            root.put("aid", event.aid);
            root.put("sdkuid", event.sdkUid);

            root.put("login_channel", event.loginChannel);
            root.put("hostid", event.hostId);


            // A null or empty role id is sent as "0", so the roleid key always carries a value.
            String roleId = event.roleId;
            if (TextUtils.isEmpty(roleId)) {
                roleId = "0";
            }
            root.put("roleid", roleId);

            root.put("client_login_sn", event.loginSN);
            root.put("role_enter_sn", event.roleEnterSN);

        } catch (JSONException e) {
            Logger logger = AasLog.logger;
            logger.w(AasLog.formatLog("AAS-Net", "createJSONData failed"));
            logger.logStackTrace(e);
        }

        return root;
    }

    @Override
    public final Object parseResponse(UrlResponse urlResponse) {
        checkResponse(urlResponse);
        GameStateResponse response = new GameStateResponse();
        // Starts empty so the Tracker call below still has a value when parsing fails before rm is
        // read.
        String rm = "";

        try {
            String json = new String(urlResponse.content);
            JSONObject root = new JSONObject(json);
            response.serverNow = root.optInt("server_now");
            response.code = root.optInt("code");
            response.subcode = root.optInt("subcode");

            String status = root.optString("status");
            response.roleEnterSn = root.optString("role_enter_sn");
            int online_time_limit = root.optInt("online_time_limit");
            int onlineTimeSum = root.optInt("online_time_sum");
            response.onlineTimeLeft = root.optInt("online_time_left");
            String onlineMsg = root.optString("online_msg");
            response.msgTip = root.optString("msg_tip");
            response.msg = root.optString("msg");
            String warning = root.optString("warning");
            String curfewStartTime = root.optString("curfew_start_time");
            String curfewEndTime = root.optString("curfew_end_time");
            int dateType = root.optInt("date_type");
            response.nextTimingTime = root.optInt("next_timing_time");
            rm = root.optString("rm");
            response.realNameStatus = parseAgeRange(rm);
        } catch (JSONException e) {
            Logger logger = AasLog.logger;
            logger.w(AasLog.formatLog("AAS-Net", "parseResponse failed"));
            logger.logStackTrace(e);
            // For a CHECK_ENTER event, a parse failure sets realNameStatus to 3, the same value
            // parseAgeRange gives for unknown input. For other event types it stays at the int
            // default of 0.
            if (GameEventType.CHECK_ENTER == event.type) {
                response.realNameStatus = 3;
            }
        }
        // Runs whether or not parsing succeeded, and logs the request URL with code, subcode and
        // rm as key/value pairs.
        Tracker.getInstance().logServerApi(AntiAddiction.getInstance().getGameActivity(), getUrl(), new String[]{"code", String.valueOf(response.code), "subcode", String.valueOf(response.subcode), "rm", rm});
        return response;
    }

    /**
     * Maps the "rm" field of a response to a real-name status code.
     */
    public static int parseAgeRange(String rm) {
        // Only the first one or two characters decide the result. Head "0" gives 0. Head "1" reads
        // the second digit: 0 gives 0, 1 to 3 or 9 give 1, 4 gives 2, and anything else gives 3,
        // so "13" returns 1 and "14" returns 2. Head "2" returns 4 only when the second character
        // is "0", as in "20". Null, empty and all other input return 3.
        if (!TextUtils.isEmpty(rm)) {
            String head = rm.substring(0, 1);
            if ("0".equals(head)) {
                return 0;
            } else if ("1".equals(head)) {
                // The -1 survives when the second character is missing or is not a digit, as with
                // "1" or "1x". The value then falls through to the last branch and the method
                // returns 3.
                int realNameStatus = -1;
                try {
                    realNameStatus = Integer.valueOf(rm.substring(1, 2));
                } catch (IndexOutOfBoundsException e) {
                    Logger logger = AasLog.logger;
                    logger.w(AasLog.formatLog("AAS-Net", "getRealNameStatus parse ageRange failed"));
                    logger.logStackTrace(e);
                } catch (NumberFormatException e) {
                    Logger logger = AasLog.logger;
                    logger.w(AasLog.formatLog("AAS-Net", "getRealNameStatus parse ageRange failed"));
                    logger.logStackTrace(e);
                } catch (Exception e) {
                    Logger logger = AasLog.logger;
                    logger.w(AasLog.formatLog("AAS-Net", "getRealNameStatus parse ageRange failed"));
                    logger.logStackTrace(e);
                }

                if (realNameStatus == 0) {
                    return 0;
                } else if (realNameStatus >= 1 && realNameStatus <= 3) {
                    return 1;
                } else if (9 == realNameStatus) {
                    return 1;
                } else if (4 == realNameStatus) {
                    return 2;
                } else {
                    return 3;
                }
            } else if ("2".equals(head)) {
                // A lone "2" makes substring throw, so flag stays "" and the method returns 3.
                String flag = "";
                try {
                    flag = rm.substring(1, 2);
                } catch (Exception e) {
                    Logger logger = AasLog.logger;
                    logger.w(AasLog.formatLog("AAS-Net", "getRealNameStatus parse ageRange failed"));
                    logger.logStackTrace(e);
                }
                if ("0".equals(flag)) {
                    return 4;
                }
            }
        }
        return 3;
    }
}
