/*
 * Connects WeChat Open SDK callbacks to an Android activity's lifecycle. On create it reads the
 * WeChat app id from the bundled "ntshare_data" asset, registers an IWXAPI with that id and passes
 * it the launching intent, which may call back onReq or onResp. onReq turns a message shown from
 * WeChat into a deep link for an activity in the same package, and onResp forwards share results
 * to the Weixin instance. Both callbacks then finish the activity, which is held in mActivity and
 * shared by the hooks and callbacks.
 */
package com.netease.ntsharesdk.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.netease.mpay.callback.AbstractApiEventListener;
import com.netease.ntsharesdk.Platform;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WeixinShareListener extends AbstractApiEventListener implements IWXAPIEventHandler {

    private IWXAPI api;
    /**
     * The activity from the latest lifecycle hook; the callbacks use it to launch the deep link
     * and to finish.
     */
    private Activity mActivity;

    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        String appId = readConfig(activity);
        mActivity = activity;
        api = WXAPIFactory.createWXAPI(activity, appId, false);
        api.registerApp(appId);
        // handleIntent may call onReq or onResp at once, so mActivity has to be set first.
        api.handleIntent(activity.getIntent(), this);
    }

    @Override
    public void onActivityNewIntent(Activity activity, Intent intent) {
        Log.d("ntsharesdk", "onNewIntent");
        // onActivityCreate must have run first, because api is only created there.
        activity.setIntent(intent);
        mActivity = activity;
        api.handleIntent(intent, this);
    }

    private String readConfig(Activity activity) {
        try {
            InputStream inputStream = activity.getAssets().open("ntshare_data", AssetManager.ACCESS_BUFFER);
            // Treats available() as the whole asset length and reads it with a single read call.
            int length = inputStream.available();
            byte[] buffer = new byte[length];
            inputStream.read(buffer);
            String jsummary = new String(buffer, "UTF-8");
            Platform.dLog("ntshare_data json:" + jsummary);
            Object json = (new JSONTokener(jsummary)).nextValue();
            // Expects a top-level object whose "Weixin" object holds "app_id"; optString gives an
            // empty string when that key is missing.
            JSONObject pc = (JSONObject)(((JSONObject)json).get("Weixin"));
            String appId = pc.optString("app_id");
            Platform.dLog("read ntshare_data weixin appid :" + appId);
            return appId;
        } catch (IOException e) {
            Platform.dLog("read ntshare_data error :" + e.getMessage());
        } catch (JSONException e) {
            Platform.dLog("read ntshare_data error :" + e.getMessage());
        }
        // After an IO or JSON error the empty id is still used to create and register the API.
        return "";
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d("ntsharesdk", "onReq");
        if (req instanceof ShowMessageFromWX.Req) {
            ShowMessageFromWX.Req showMsgReq = (ShowMessageFromWX.Req) req;
            WXMediaMessage wxMsg = showMsgReq.message;
            Log.d("ntsharesdk", "WXMediaMessage: " + wxMsg);
            String messageExt = wxMsg.messageExt;
            String openid = req.openId;
            Log.d("ntsharesdk", "messageExt: " + messageExt + " ,openid: " +openid);

            if (!TextUtils.isEmpty(messageExt)) {
                if (!messageExt.contains("://")) {
                    String tpl = "ntes://game.mobile/unisdk?%s&wxOpenid=%s";
                    messageExt = String.format(tpl, messageExt, openid);
                }
            } else {
                messageExt = "ntes://game.mobile/unisdk";
            }
            Log.d("ntsharesdk", "messageExtUri: " + messageExt);
            if(mActivity != null && !mActivity.isDestroyed()){
                Intent intent = new Intent();
                String activityName = "com.netease.ntunisdk.base.deeplink.UniDeepLinkActivity";
                intent.setClassName(mActivity.getPackageName(),  activityName);
                intent.setData(Uri.parse(messageExt));
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(0, 0);
            }
        }
        // Runs for every request, including types other than ShowMessageFromWX.Req.
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("ntsharesdk", "onResp");
        if(Weixin.getInst() != null){
            Weixin.getInst().handleResponse(resp);
        } else {
            Log.d("ntsharesdk", "pf null");
        }
        if (mActivity != null) {
            // Delays finishing by 500 ms on the current thread's looper, and checks mActivity
            // again when the delay ends.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mActivity != null) {
                        mActivity.finish();
                    }
                }
            }, 500);
        }
    }

}
