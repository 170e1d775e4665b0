/*
 * Receives the result of a share or authorization round trip and reports it back to the game
 * through the SDK's extension calls. When the hosting activity is created, it builds the Douyin
 * open API client and hands it the launching intent, which calls back into onResp or onErrorIntent
 * on this same object. onResp sends share results through ntExtendFunc and shareFinished, and
 * authorization results through extendFuncCall and ntExtendFunc, each as a JSON string tagged with
 * a methodId. It then relaunches the app's own launcher activity and finishes the host activity
 * one second later. onActivityCreate must run first, since it sets the mActivity field the
 * response handlers rely on.
 */
package com.netease.ntunisdk.douyinapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.netease.mpay.callback.AbstractApiEventListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.personalinfolist.HookManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the activity lifecycle listener and the SDK event handler, so the object passed to
 * handleIntent is the one that receives the responses.
 */
public class DouyinShareListener extends AbstractApiEventListener implements IApiEventHandler {
    public static final String TAG = "DouyinShareListener";

    /**
     * Open API client; stays null if the factory returns null, in which case no response is ever
     * delivered here.
     */
    private DouYinOpenApi ttOpenApi;
    private SdkBase base;
    /**
     * Host activity, used both to relaunch the app and to be finished once a response or an error
     * intent has been handled.
     */
    private Activity mActivity;

    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        super.onActivityCreate(activity, savedInstanceState);

        UniSdkUtils.d(TAG, "DouYinEntryActivity init!");

        // Assumes the global SDK instance is an SdkBase; any other type would throw
        // ClassCastException here.
        base = (SdkBase) SdkMgr.getInst();

        // 通过 OpenApiFactory 创建 DouYinOpenApi
        ttOpenApi = DouYinOpenApiFactory.create(activity);

        mActivity = activity;
        // Without a client the intent is never handled, so neither onResp nor onErrorIntent runs
        // and nothing in this class finishes the activity.
        if (ttOpenApi != null) {
            ttOpenApi.handleIntent(activity.getIntent(), this);
        }
    }


    /**
     * Incoming requests are ignored; only responses are acted on.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Fetched again so that the callbacks below go to the current SDK instance.
        base = (SdkBase) SdkMgr.getInst();

        // 4: share response
        if (baseResp.getType() == 4) {
            Share.Response shareRsp = (Share.Response) baseResp;
            UniSdkUtils.d(TAG, "errorMsg" + shareRsp.errorMsg);
            UniSdkUtils.d(TAG, "errorCode" + shareRsp.errorCode);
            UniSdkUtils.d(TAG, "subErrorCode" + shareRsp.subErrorCode);
            // The JSON callback is sent before shareFinished, so ntExtendFunc listeners see the
            // result first.
            onDouyinShareCallback(shareRsp);
            // Only errorCode 0 counts as success; -2, -1 and every other code report
            // shareFinished(false) and differ only in the log text. For example, -2 logs "share
            // cancel!" and passes false.
            switch (baseResp.errorCode) {
                case 0:
                    //分享成功
                    UniSdkUtils.d(TAG, "share success!");
                    base.shareFinished(true);
                    break;
                case -2:
                    //分享取消
                    UniSdkUtils.d(TAG, "share cancel!");
                    base.shareFinished(false);
                    break;
                case -1:
                    UniSdkUtils.d(TAG, "share failed!");
                    base.shareFinished(false);
                    break;
                default:
                    UniSdkUtils.d(TAG, "share failed!");
                    base.shareFinished(false);
                    break;
            }
        }

        // 2: authorization response
        if (baseResp.getType() == 2) {
            UniSdkUtils.d(TAG, "authorize callback");
            final Authorization.Response response = (Authorization.Response) baseResp;
            // Both branches send methodId "authorize" through extendFuncCall; authCode is added
            // only on success.
            if (baseResp.isSuccess()) {
                JSONObject param = new JSONObject();
                try {
                    param.put("methodId", "authorize");
                    param.put("authCode", response.authCode);     //成功，获得 authCode 用于接口调用凭证
                    param.put("errorMsg", response.errorMsg);
                    param.put("errorCode", response.errorCode);
                    param.put("channel", "douyinshare");
                    param.put("respCode", 0);
                    param.put("respMsg", "调用成功");
                } catch (JSONException e) {
                    // On a JSONException the partly filled object is still sent.
                    e.printStackTrace();
                }
                base.extendFuncCall(param.toString());
            } else {
                JSONObject param = new JSONObject();
                try {
                    param.put("methodId", "authorize");
                    param.put("errorMsg", response.errorMsg);
                    param.put("errorCode", response.errorCode);
                    param.put("channel", "douyinshare");

                    param.put("respCode", 0);
                    param.put("respMsg", "调用成功");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                base.extendFuncCall(param.toString());
            }
            // Sends the same result a second time, with methodId "douyinAuthCallback", through
            // ntExtendFunc.
            onDouyinAuthCallback(response);
        }

        // Runs after every response type, not only after share and authorization responses.
        if (mActivity != null && !mActivity.isDestroyed()) {
            // 拉起本应用后延时关闭当前页面
            UniSdkUtils.d(TAG, "getPackageName():" + mActivity.getPackageName());
            Intent i = mActivity
                    .getPackageManager()
                    .getLaunchIntentForPackage(mActivity.getPackageName());
            // getLaunchIntentForPackage returns null when the package has no launcher activity;
            // then only the delayed finish happens.
            if (i != null) {
                UniSdkUtils.d(TAG, "intent():" + i);
                HookManager.startActivity(mActivity, i);
            }

            // A Handler built with no looper is bound to the current thread's looper, so onResp
            // must run on a thread that has one. The delayed runnable checks mActivity again
            // before finishing it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mActivity != null) {
                        mActivity.finish();
                    }
                }
            }, 1000);

        }
    }

    /**
     * 抖音授权回调
     */
    private void onDouyinAuthCallback(Authorization.Response response) {
        // authCode is added only for a successful response; errors while building or sending are
        // printed and caught, so they never reach onResp.
        JSONObject param = new JSONObject();
        try {
            param.put("methodId", "douyinAuthCallback");
            if (response.isSuccess()) {
                param.put("authCode", response.authCode);     //成功，获得 authCode 用于接口调用凭证
            }
            param.put("errorMsg", response.errorMsg);
            param.put("errorCode", response.errorCode);
            param.put("channel", "douyinshare");

            param.put("respCode", 0);
            param.put("respMsg", "调用成功");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            base.ntExtendFunc(param.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors onDouyinAuthCallback for share results, with no authCode field.
     */
    private void onDouyinShareCallback(Share.Response response) {
        JSONObject param = new JSONObject();
        try {
            param.put("methodId", "douyinShareCallback");
            param.put("errorMsg", response.errorMsg);
            param.put("errorCode", response.errorCode);
            param.put("channel", "douyinshare");

            param.put("respCode", 0);
            param.put("respMsg", "调用成功");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            base.ntExtendFunc(param.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorIntent(Intent intent) {
        // When the SDK rejects the intent, the activity is closed without reporting any result.
        if (mActivity != null) {
            mActivity.finish();
        }
    }
}
