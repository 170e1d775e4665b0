/*
 * Second-channel plugin with no login, payment or order handling. init reports success to the
 * listener first and then calls DownFileReader.copy with the context. extendFunc opens
 * DownFileReader.show only for methodId testOrbitV3.
 */
package com.netease.ntunisdk;

import android.content.Context;

import com.dev.fileread.DownFileReader;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;

import org.json.JSONObject;

public class SdkDownload extends SdkBase {


    public SdkDownload(Context activity)
    {
        super(activity);
        // The same mode keys SdkDouYinShare sets as int properties are set here as boolean
        // features.
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        // The listener is told init finished before the copy runs, so a slow or failing copy does
        // not hold up init.
        if (listener != null) {
            listener.finishInit(0);
        }

        if (myCtx != null) {
            DownFileReader.copy(myCtx);
        }
    }

    @Override
    public void login() {

    }

    @Override
    public void logout() {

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
        // Returns null, not an empty string, because this channel has no login.
        return null;
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public String getSDKVersion() {
        return "3.12.9";
    }


    @Override
    public void extendFunc(String funcJson) {
        // Malformed JSON is only printed. Every methodId other than testOrbitV3 is ignored without
        // a reply.
        try {
            JSONObject extendJson = new JSONObject(funcJson);
            String method = extendJson.optString("methodId");

            if ("testOrbitV3".equals(method)) {
                DownFileReader.show(myCtx, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getChannel() {
        return "download";
    }


}
