/*
 * Attaches and detaches autocomplete processors on EditText views through extendFunc, keeping at
 * most one per view in a map. Every call needs a JSON string plus args holding an Activity and the
 * EditText. registerAutoText replaces any existing processor for that view. unregisterAutoText, or
 * any request with isAutoCompletionOpen false, removes it. sendSelectionLog forwards a selection
 * record to the view's processor. init must run first because it creates the map.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.netease.autotext.UniAutoTextProcessor;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkAutoText extends SdkBase {
    private static final String CHANNEL = "auto_text";
    private static final String VERSION = "0.94";
    private static final String TAG = "SdkAutoText";

    /**
     * Holds strong references to the views until they are unregistered.
     */
    private HashMap<EditText, UniAutoTextProcessor> mCachedMap;

    public SdkAutoText(Context cxt) {
        super(cxt);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
    }

    @Override
    protected String getUniSDKVersion() {
        // With VERSION "0.94" this yields "0.94(beta)".
        return getSDKVersion() + "(beta)";
    }

    @Override
    public void init(OnFinishInitListener listener) {
        mCachedMap = new HashMap<>();
        if (null != listener) {
            listener.finishInit(0);
        }
    }

    @Override
    public void extendFunc(String data, Object... args) {
        try {
            JSONObject json = new JSONObject(data);
            String methodId = json.optString("methodId");
            // When the key is absent the feature counts as open.
            boolean isOpen = json.optBoolean("isAutoCompletionOpen", true);// 是否打开自动补全功能，默认为true
            // All branches cast args, so a call without both objects is logged and ignored,
            // sendSelectionLog included.
            if (args == null || args.length < 2) {
                UniSdkUtils.w(TAG, "no EditText instance found");
                return;
            } else if (!(args[0] instanceof Activity)) {
                UniSdkUtils.w(TAG, "no Activity instance found");
                return;
            } else if (!(args[1] instanceof EditText)) {
                UniSdkUtils.w(TAG, "no EditText instance found");
                return;
            }
            // A registerAutoText request with isOpen false skips this branch and unregisters
            // instead.
            if ("registerAutoText".equalsIgnoreCase(methodId) && isOpen) {
                EditText e = (EditText) args[1];
                // The old processor is unregistered first so two processors never act on one view.
                if (mCachedMap.containsKey(e)) { // 若该edittext已存在对应实例，则需先销毁
                    UniAutoTextProcessor removed = mCachedMap.remove(e);
                    if (null != removed) {
                        UniAutoTextProcessor.unregister(removed);
                    }
                }
                // The whole request JSON is handed to register.
                UniAutoTextProcessor instance = UniAutoTextProcessor.register((Activity) args[0], e, data);
                mCachedMap.put(e, instance);
            } else if ("unregisterAutoText".equalsIgnoreCase(methodId) || !isOpen) {
                EditText e = (EditText) args[1];
                UniAutoTextProcessor temp = mCachedMap.remove(e);
                if (null != temp) {
                    UniAutoTextProcessor.unregister(temp);
                }
            } else if ("sendSelectionLog".equalsIgnoreCase(methodId)) {
                int tag = json.optInt("tag");
                String esContent = json.optString("es_content");
                // The request must carry a res array, since its toString is called below.
                JSONArray array = json.optJSONArray("res");
                String finalWord = json.optString("selection");
                EditText e = (EditText) args[1];
                // Nothing is sent for a view that has no registered processor.
                if (mCachedMap.containsKey(e)) {
                    UniAutoTextProcessor temp = mCachedMap.get(e);
                    if (null != temp) {
                        temp.sendSelectionLog((Activity) args[0], tag, esContent, array.toString(), finalWord);
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is printed and the request does nothing.
            e.printStackTrace();
        }

    }

    @Override
    public void login() {

    }

    @Override
    public void openManager() {

    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public void logout() {

    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public String getSDKVersion() {
        return VERSION;
    }
}
