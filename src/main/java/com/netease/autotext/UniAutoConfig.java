/*
 * Holds the layout settings of the autocomplete list and the identity fields sent with requests,
 * all filled by createFromJson. For many layout values it first reads a primary key, and if the
 * value is absent or 0 it reads an alternate key. It then measures a sample TextView to derive
 * itemHeight. Identity fields come from the JSON with SDK properties as defaults, or from the JSON
 * alone when the SDK instance is unavailable. check() then clamps negative sizes and fills empty
 * identity strings, and getLimitedHeight uses itemHeight and dividerHeight to size the list when
 * no height is set.
 */
package com.netease.autotext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.TextView;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * get config from json.
 **/
class UniAutoConfig {

    int itemPadding;
    int itemTextColor;
    int itemTextSize;
    /**
     * Not read from JSON: it is measured in createFromJson and stays 0 when no Context is given.
     */
    private int itemHeight;
    int resultViewPaddingLeft;
    int resultViewPaddingTop;
    int resultViewPaddingRight;
    int resultViewPaddingBottom;
    int listWidth;
    int listHeight;
    int dividerColor;
    int dividerHeight;
    int listBackgroundColor;
    String fontPath;
    String fontPathInAssets;
    boolean applyToEditText;
    int mode;
    int offsetX;
    int offsetY;
    int rootTop;
    int rootBottom;
    int rootLeft;
    int bottomSpace;
    String token;
    String orderId;
    String channel;
    String gameId;
    String uid;
    String server;
    String roleId;
    String roleName;
    String roleLevel;
    String mac;
    String udid;
    Drawable background;
    boolean isAutoCompletionOpen;
    boolean isDebug;

    @Override
    public String toString() {
        return "UniAutoConfig{" +
                "itemPadding=" + itemPadding +
                ", itemTextColor=" + itemTextColor +
                ", itemTextSize=" + itemTextSize +
                ", itemHeight=" + itemHeight +
                ", resultViewPaddingLeft=" + resultViewPaddingLeft +
                ", resultViewPaddingTop=" + resultViewPaddingTop +
                ", resultViewPaddingRight=" + resultViewPaddingRight +
                ", resultViewPaddingBottom=" + resultViewPaddingBottom +
                ", listWidth=" + listWidth +
                ", listHeight=" + listHeight +
                ", dividerColor=" + dividerColor +
                ", dividerHeight=" + dividerHeight +
                ", listBackgroundColor=" + listBackgroundColor +
                ", fontPath='" + fontPath + '\'' +
                ", fontPathInAssets='" + fontPathInAssets + '\'' +
                ", applyToEditText=" + applyToEditText +
                ", mode=" + mode +
                ", offsetX=" + offsetX +
                ", offsetY=" + offsetY +
                ", rootTop=" + rootTop +
                ", rootBottom=" + rootBottom +
                ", rootLeft=" + rootLeft +
                ", bottomSpace=" + bottomSpace +
                ", token='" + token + '\'' +
                ", orderId='" + orderId + '\'' +
                ", channel='" + channel + '\'' +
                ", gameId='" + gameId + '\'' +
                ", uid='" + uid + '\'' +
                ", server='" + server + '\'' +
                ", roleId='" + roleId + '\'' +
                ", roleName='" + roleName + '\'' +
                ", roleLevel='" + roleLevel + '\'' +
                ", mac='" + mac + '\'' +
                ", udid='" + udid + '\'' +
                ", background=" + background +
                ", isAutoCompletionOpen=" + isAutoCompletionOpen +
                ", isDebug=" + isDebug +
                '}';
    }

     /**
      * When listHeight is 0 or less, the result fits maxWindowHeight items with dividers only
      * between them; for example, 5 items of height 40 with dividers of 2 give 5*40 + 4*2 = 208. A
      * positive listHeight is returned unchanged and maxWindowHeight is ignored.
      */
     int getLimitedHeight(int maxWindowHeight) {
        if (listHeight <= 0) {
            return maxWindowHeight * itemHeight + (maxWindowHeight - 1) * dividerHeight;
        }
        return listHeight;
    }

    /**
     * Negative padding, list height, divider height and offsets become 0, a negative listWidth
     * becomes 100, and a text size below 1 becomes 10.
     */
    private void check() {
        if (itemPadding < 0) {
            itemPadding = 0;
        }
        if (itemTextSize < 1) {
            itemTextSize = 10;
        }
        if (listWidth < 0) {
            listWidth = 100;
        }
        if (listHeight < 0) {
            listHeight = 0;
        }
        if (dividerHeight < 0) {
            dividerHeight = 0;
        }
        if (offsetX < 0) {
            offsetX = 0;
        }
        if (offsetY < 0) {
            offsetY = 0;
        }
        // An empty token or gameId becomes the text "null", and an empty orderId or channel
        // becomes "0". Other identity fields are not checked, so after a parse failure they stay
        // null.
        if (TextUtils.isEmpty(token)) {
            token = "null";
        }
        if (TextUtils.isEmpty(orderId)) {
            orderId = "0";
        }
        if (TextUtils.isEmpty(channel)) {
            channel = "0";
        }
        if (TextUtils.isEmpty(gameId)) {
            gameId = "null";
        }
    }

    /**
     * Only the JSONObject constructor can throw JSONException here. If json does not parse, no key
     * is read and the object holds Java defaults plus what check() fills in.
     */
    @SuppressLint("SetTextI18n")
    static UniAutoConfig createFromJson(String json, Context context) {
        UniAutoConfig uniAutoConfig = new UniAutoConfig();
        try {
            JSONObject jsonObject = new JSONObject(json);
            uniAutoConfig.itemPadding = jsonObject.optInt("itemPadding");

            // A value of 0 counts as unset, so a color of exactly 0 (transparent) cannot be chosen
            // here; resultViewFontColor is read instead, defaulting to black.
            uniAutoConfig.itemTextColor = jsonObject.optInt("itemTextColor", 0);
            if (uniAutoConfig.itemTextColor == 0) {
                uniAutoConfig.itemTextColor = jsonObject.optInt("resultViewFontColor", Color.BLACK);
            }
            uniAutoConfig.itemTextSize = jsonObject.optInt("itemTextSize");
            if (uniAutoConfig.itemTextSize == 0) {
                uniAutoConfig.itemTextSize = jsonObject.optInt("resultViewFontSize");
            }
            // resultViewPadding is the shared default, and each side key overrides it separately;
            // for example, {resultViewPadding:8, resultViewPaddingTop:2} gives left 8, top 2,
            // right 8, bottom 8.
            int resultViewPadding = jsonObject.optInt("resultViewPadding");
            uniAutoConfig.resultViewPaddingLeft = jsonObject.optInt("resultViewPaddingLeft", resultViewPadding);
            uniAutoConfig.resultViewPaddingTop = jsonObject.optInt("resultViewPaddingTop", resultViewPadding);
            uniAutoConfig.resultViewPaddingRight = jsonObject.optInt("resultViewPaddingRight", resultViewPadding);
            uniAutoConfig.resultViewPaddingBottom = jsonObject.optInt("resultViewPaddingBottom", resultViewPadding);
            // With both keys absent or 0 the width is 200. A negative value passes through here,
            // and check() later turns it into 100.
            uniAutoConfig.listWidth = jsonObject.optInt("listWidth");
            if (uniAutoConfig.listWidth == 0) {
                uniAutoConfig.listWidth = jsonObject.optInt("resultViewWidth", 200);
            }
            // If listHeight is still 0 after both keys, getLimitedHeight computes the height from
            // the item count.
            uniAutoConfig.listHeight = jsonObject.optInt("listHeight");
            if (uniAutoConfig.listHeight == 0) {
                uniAutoConfig.listHeight = jsonObject.optInt("resultViewHeight");
            }
            uniAutoConfig.dividerColor = jsonObject.optInt("dividerColor", 0);
            uniAutoConfig.dividerHeight = jsonObject.optInt("dividerHeight");
            uniAutoConfig.listBackgroundColor = jsonObject.optInt("listBackgroundColor", 0);
            if (uniAutoConfig.listBackgroundColor == 0) {
                uniAutoConfig.listBackgroundColor = jsonObject.optInt("resultViewBackgroundColor", 0);
            }
            uniAutoConfig.fontPath = jsonObject.optString("fontPath");
            uniAutoConfig.fontPathInAssets = jsonObject.optString("fontPathInAssets");
            // The font paths must be read before the measuring block below, because getTypeface
            // reads them from this config.
            uniAutoConfig.applyToEditText = jsonObject.optBoolean("applyToEditText");

            // The sample TextView gets the configured typeface, padding and text size, and
            // measure(0, 0) passes unspecified specs so it reports its natural height. The size
            // guard repeats check()'s minimum of 10 because check() runs only at the end. Without
            // a Context, itemHeight stays 0 and getLimitedHeight counts only dividers.
            if (context != null) {
                TextView item = new TextView(context.getApplicationContext());
                item.setTypeface(UniAutoCompleteTextTypeface.getTypeface(context, uniAutoConfig));
                item.setPadding(uniAutoConfig.itemPadding, uniAutoConfig.itemPadding, uniAutoConfig.itemPadding, uniAutoConfig.itemPadding);
                item.setTextSize(uniAutoConfig.itemTextSize < 1 ? 10 : uniAutoConfig.itemTextSize);
                item.setText("bla");
                item.measure(0, 0);
                uniAutoConfig.itemHeight = item.getMeasuredHeight();
            }
            // mode defaults to 1 when the key is absent.
            uniAutoConfig.mode = jsonObject.optInt("mode", 1);
            // As with the other layout values, 0 means unset, so an offset of 0 falls through to
            // the resultViewOrigin key.
            uniAutoConfig.offsetX = jsonObject.optInt("offsetX");
            if (uniAutoConfig.offsetX == 0) {
                uniAutoConfig.offsetX = jsonObject.optInt("resultViewOriginX");
            }
            uniAutoConfig.offsetY = jsonObject.optInt("offsetY");
            if (uniAutoConfig.offsetY == 0) {
                uniAutoConfig.offsetY = jsonObject.optInt("resultViewOriginY");
            }
            // fromSDK becomes true only if the whole SDK block completes. If any lookup throws,
            // the JSON-only block below re-reads every identity field and overwrites values set
            // before the throw.
            boolean fromSDK = false;
            try {
                if (SdkMgr.getInst() != null) {
                    // A key present in the JSON wins, and the SDK property is only its default.
                    // token, orderId and channel call getPropStr without an explicit fallback,
                    // unlike the fields below.
                    uniAutoConfig.token = jsonObject.optString("token", SdkMgr.getInst().getPropStr("AUTO_TEXT_TOKEN"));
                    uniAutoConfig.orderId = jsonObject.optString("orderId", SdkMgr.getInst().getPropStr("AUTO_TEXT_ORDER_ID"));
                    uniAutoConfig.channel = jsonObject.optString("channel", SdkMgr.getInst().getPropStr("AUTO_TEXT_CHANNEL"));
                    uniAutoConfig.gameId = jsonObject.optString("gameId", SdkMgr.getInst().getPropStr("JF_GAMEID", "null"));
                    uniAutoConfig.server = jsonObject.optString("server", SdkMgr.getInst().getPropStr("USERINFO_HOSTID", "0"));
                    uniAutoConfig.roleId = jsonObject.optString("roleId", SdkMgr.getInst().getPropStr("USERINFO_UID", "0"));
                    uniAutoConfig.uid = jsonObject.optString("uid", SdkMgr.getInst().getPropStr("UIN", "0"));
                    // Two spellings are accepted: the camelCase key is read with a null default so
                    // that its absence can be detected, then the snake_case key is read, then the
                    // SDK property.
                    uniAutoConfig.roleName = jsonObject.optString("roleName", null);
                    if (uniAutoConfig.roleName == null) {
                        uniAutoConfig.roleName = jsonObject.optString("role_name", SdkMgr.getInst().getPropStr("USERINFO_NAME", "null"));
                    }
                    uniAutoConfig.roleLevel = jsonObject.optString("roleLevel", null);
                    if (uniAutoConfig.roleLevel == null) {
                        uniAutoConfig.roleLevel = jsonObject.optString("role_level", SdkMgr.getInst().getPropStr("USERINFO_GRADE", "0"));
                    }
                    // In this branch mac and udid always come from the device utilities, and any
                    // JSON value is ignored.
                    uniAutoConfig.mac = UniSdkUtils.getMacAddress(context);
                    uniAutoConfig.udid = UniSdkUtils.getDeviceUDID(context);
                    fromSDK = true;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // These defaults differ from the SDK branch: orderId and channel default to the text
            // "null", which check() keeps because it is not empty, and mac also accepts the key
            // mac_addr.
            if (!fromSDK) {
                uniAutoConfig.token = jsonObject.optString("token", "null");
                uniAutoConfig.orderId = jsonObject.optString("orderId", "null");
                uniAutoConfig.channel = jsonObject.optString("channel", "null");
                uniAutoConfig.gameId = jsonObject.optString("gameId", "null");
                uniAutoConfig.server = jsonObject.optString("server", "0");
                uniAutoConfig.roleId = jsonObject.optString("roleId", "0");
                uniAutoConfig.uid = jsonObject.optString("uid", "0");
                uniAutoConfig.roleName = jsonObject.optString("roleName", jsonObject.optString("role_name", "null"));
                uniAutoConfig.roleLevel = jsonObject.optString("roleLevel", jsonObject.optString("role_level", "0"));
                uniAutoConfig.mac = jsonObject.optString("mac", jsonObject.optString("mac_addr", "null"));
                uniAutoConfig.udid = jsonObject.optString("udid", "null");
            }
            // The list is enabled unless the JSON sets isAutoCompletionOpen to false, while
            // isDebug defaults to false.
            uniAutoConfig.isAutoCompletionOpen = jsonObject.optBoolean("isAutoCompletionOpen", true);
            uniAutoConfig.isDebug = jsonObject.optBoolean("isDebug");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a parse failure, so the returned config always has its sizes clamped and
        // these four identity defaults filled.
        uniAutoConfig.check();
        return uniAutoConfig;
    }
}
