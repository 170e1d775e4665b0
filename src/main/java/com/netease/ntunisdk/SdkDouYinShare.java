/*
 * Adapts the Douyin open SDK to the UniSDK SdkBase plugin model as a share-only channel. init
 * binds the static douyinOpenApi to the DOUYIN_CLIENT_KEY property and registers result listeners.
 * login reports success at once with fixed values. share sends image shares to shareImage and
 * video or mini-program shares to videoShare. When the IS_REQUEST_SHARE_ID property is "1", share
 * first gets a share id from AuthApi and attaches a ListenerManager callback that reports
 * onShareFinished through extendFuncCall, then builds the request with that id as its state.
 * extendFunc handles authorize requests and passes share and auth results back into
 * ListenerManager. Until init has assigned douyinOpenApi, hasPlatform returns false and the share
 * paths have no api object.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.MicroAppInfo;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.base.TitleObject;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.netease.mpay.callback.ApiEventManager;
import com.netease.mpay.callback.Platform;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.douyinapi.AuthApi;
import com.netease.ntunisdk.douyinapi.Callback;
import com.netease.ntunisdk.douyinapi.ListenerManager;
import com.netease.ntunisdk.douyinshare.MarketJumper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkDouYinShare extends SdkBase {

    private static final String SDK_VERSION = "0.1.9.9";
    private static final String TAG = "SdkDouYinShare";
    /**
     * Static, so every instance shares it. init assigns it, and hasPlatform, shareImage and
     * videoShare read it. The authorize branch of extendFunc creates its own local instance
     * instead.
     */
    public static DouYinOpenApi douyinOpenApi;

    public SdkDouYinShare(Context activity) {
        super(activity);
        // Stored as int properties here, while SdkDownload sets the same two keys through
        // setFeature as booleans.
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        setFeature("FEATURE_HAS_SHARE",true);
        UniSdkUtils.d(TAG, "init...");
        // DOUYIN_CLIENT_KEY is one of the two keys that doSepcialConfigVal passes to doConfigVal.
        String clientkey = getPropStr("DOUYIN_CLIENT_KEY");
        UniSdkUtils.d(TAG, "clientkey:"+clientkey);
        // The factory is given the client key before create is called, so the created api is tied
        // to that key.
        DouYinOpenApiFactory.init(new DouYinOpenConfig(clientkey));
        // Casts myCtx to Activity, so a context that is not an Activity throws ClassCastException
        // here and finishInit is never reached.
        douyinOpenApi = DouYinOpenApiFactory.create((Activity) myCtx);
        // Listeners are registered by class name for both the DOUYIN and WECHAT platforms.
        ApiEventManager.getInstance().registerListener(Platform.DOUYIN, "com.netease.ntunisdk.douyinapi.DouyinShareListener");
        ApiEventManager.getInstance().registerListener(Platform.WECHAT, "com.netease.ntsharesdk.platform.WeixinShareListener");
        ApiEventManager.getInstance().setLogEnabled(UniSdkUtils.isDebug);
        listener.finishInit(0);
    }

    @Override
    public void login() {
        // There is no real account: login stores fixed UIN and SESSION strings, sets LOGIN_STAT to
        // 1 and reports code 0, so getLoginUid and getLoginSession return these strings
        // afterwards.
        setPropStr("UIN", "DouYinSharesdkUid");
        setPropStr("SESSION", "DouYinSharesdkSession");
        setPropInt("LOGIN_STAT", 1);
        loginDone(0);
    }

    @Override
    public void logout() {

    }

    @Override
    public boolean hasPlatform(String channel){
        // Accepts this plugin's own channel name or "Douyin", both case-insensitive. Any other
        // name, or a missing api object, gives false.
        if (getChannel().equalsIgnoreCase(channel) || "Douyin".equalsIgnoreCase(channel)){
            UniSdkUtils.d(TAG, "api不为空");
            if(douyinOpenApi != null) {
                UniSdkUtils.d(TAG, "返回是否安装");
                // True only when the installed Douyin app supports sharing, as reported by the
                // SDK.
                return douyinOpenApi.isAppSupportShare();
            }
        }
        return false;
    }


    @Override
    public void openManager() {

    }



    @Override
    public String getChannel() {
        return "douyinshare";
    }

    @Override
    public String getLoginUid() {
        // Returns an empty string before login.
        if(hasLogin()) {
            return getPropStr("UIN");
        }
        return "";
    }

    @Override
    public String getLoginSession() {
        // Returns the literal "not_login" before login, unlike the empty string from getLoginUid.
        if(hasLogin()) {
            return getPropStr("SESSION");
        }
        return "not_login";
    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    protected String getUniSDKVersion() {
        return SDK_VERSION+"(7)";
    }

    @Override
    protected  void doSepcialConfigVal(JSONObject cfg) {
        // These are the only two channel-specific config keys. MINI_PROGRAM_APPID is read later by
        // the mini-program branch of videoShare.
        doConfigVal(cfg, "DOUYIN_CLIENT_KEY");
        doConfigVal(cfg, "MINI_PROGRAM_APPID");
    }

    @Override
    public void share(ShareInfo shareInfo) {
        UniSdkUtils.d(TAG, "share...");
        UniSdkUtils.d(TAG, "ShareInfo："+shareInfo);
        // A null ShareInfo is reported at once as a failed share.
        if(shareInfo == null) {
            UniSdkUtils.d(TAG, "shareInfo is null");
            shareFinished(false);
            return;
        }

        // Passing getChannel() means the name check always passes, so this reduces to whether the
        // app supports sharing.
        boolean hasPlatform = hasPlatform(getChannel());
        UniSdkUtils.d(TAG, "hasPlatform: "+hasPlatform);
        // The share stops here only when the global NGSHARE_SHOW_UNINSTALL_DIALOG is 1 and the app
        // is missing. It is then reported as failed and the user is sent to a market page for the
        // app's package. Otherwise the share continues even without the app.
        if(SdkMgr.getInst().getPropInt("NGSHARE_SHOW_UNINSTALL_DIALOG", 0) == 1 && !hasPlatform) {
            shareFinished(false);
            MarketJumper.onNoAppInstalledProcess((Activity) myCtx, "抖音", "com.ss.android.ugc.aweme");
            return;
        }
        //是否需要同时请求shareId，需要调用AuthApi.getInstance().getShareId，参照抖音sdk
        String requestShareId = SdkMgr.getInst().getPropStr("IS_REQUEST_SHARE_ID");
        // Only the exact string "1" turns on the share-id path. Any other value, including null,
        // shares directly with an empty state.
        UniSdkUtils.d(TAG, "IS_REQUEST_SHARE_ID : "+requestShareId);
        // Types other than TYPE_IMAGE, TYPE_VIDEO and TYPE_MINI_PROGRAM fall through every branch,
        // so no share request and no shareFinished happen for them.
        if("TYPE_IMAGE".equals(shareInfo.getType())){
            if("1".equals(requestShareId)) {
                //使用AuthApi执行share和auth
                AuthApi.getInstance().init((Activity) myCtx);
                String ignoreAuth = SdkMgr.getInst().getPropStr("IGNORE_DOUYIN_AUTH");
                // AuthApi receives the raw extJson and an ignore-auth flag, which is true when
                // IGNORE_DOUYIN_AUTH equals "1" ignoring case. The image share only starts inside
                // the callback.
                AuthApi.getInstance().getShareId((Activity) myCtx, shareInfo.getExtJson(), "1".equalsIgnoreCase(ignoreAuth),
                        new Callback<String>() {
                            @Override
                            public void onFinish(String result, final String shareId, int errorcode, String errorMessage) {
                                // errorcode is only logged. The share goes ahead with whatever
                                // shareId came back.
                                UniSdkUtils.d(TAG, "getShareId : " + shareId + ", code:"+errorcode+", message:"+errorMessage);

                                // The result callback is attached before shareImage sends the
                                // request, so it is already registered when a result arrives.
                                ListenerManager.getInstance().attachShareCallback(new Callback<String>() {
                                    @Override
                                    public void onFinish(String data, String extra, int errorCode, String errorMsg) {
                                        //这里多回调一下
                                        JSONObject extData = new JSONObject();
                                        try {
                                            // The extra onShareFinished event carries the original
                                            // ShareInfo as JSON and the shareId captured by the
                                            // outer callback, together with the share's own
                                            // errorCode and errorMsg.
                                            extData.put("shareInfo", ShareInfo.obj2Json(shareInfo));
                                            extData.put("shareId", shareId);
                                            onExtendFuncCallback("onShareFinished", extData,  errorCode, errorMsg);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                // The shareId becomes the request's mState, so the result can be
                                // matched to it.
                                shareImage(shareInfo, shareId);
                            }
                        });
            } else {
                // An empty state tells shareImage to leave mState unset.
                shareImage(shareInfo, "");
            }
        }else if("TYPE_VIDEO".equals(shareInfo.getType()) || "TYPE_MINI_PROGRAM".equals(shareInfo.getType())){
            // Mirrors the image branch step for step, but calls videoShare, which covers both
            // video and mini-program shares.
            if("1".equals(requestShareId)) {
                //使用AuthApi执行share和auth
                AuthApi.getInstance().init((Activity) myCtx);
                String ignoreAuth = SdkMgr.getInst().getPropStr("IGNORE_DOUYIN_AUTH");
                AuthApi.getInstance().getShareId((Activity) myCtx, shareInfo.getExtJson(), "1".equalsIgnoreCase(ignoreAuth),
                        new Callback<String>() {
                            @Override
                            public void onFinish(String result, final String shareId, int errorcode, String errorMessage) {
                                UniSdkUtils.d(TAG, "getShareId : " + shareId + ", code:"+errorcode+", message:"+errorMessage);

                                ListenerManager.getInstance().attachShareCallback(new Callback<String>() {
                                    @Override
                                    public void onFinish(String data, String extra, int errorCode, String errorMsg) {
                                        //这里多回调一下
                                        JSONObject extData = new JSONObject();
                                        try {
                                            extData.put("shareInfo", ShareInfo.obj2Json(shareInfo));
                                            extData.put("shareId", shareId);
                                            onExtendFuncCallback("onShareFinished", extData,  errorCode, errorMsg);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                // The shareId becomes mState inside videoShare when it is non-null
                                // and non-empty.
                                videoShare(shareInfo, shareId);
                            }
                        });
            } else {
                videoShare(shareInfo, "");
            }
        }
    }

    /**
     * Wraps a result in the envelope that extendFuncCall delivers. respCode is always 0 and
     * respMsg is always "success", so the real outcome travels in errorCode and errorMsg. For
     * example, methodId onShareFinished with errorCode 0 gives
     * {"channel":"douyinshare","methodId":"onShareFinished","result":{...},"respCode":0,"respMsg":"success","errorCode":0,"errorMsg":...}.
     */
    private void onExtendFuncCallback(String methodId, JSONObject result, int errorCode, String errorMsg) {
        try {
            JSONObject resp = new JSONObject();
            resp.put("channel", getChannel());
            resp.put("methodId", methodId);
            if(result != null) {
                resp.put("result", result);
            }
            resp.put("respCode", 0);
            resp.put("respMsg", "success");

            resp.put("errorCode", errorCode);
            resp.put("errorMsg", errorMsg);
            String respStr = resp.toString();
            UniSdkUtils.d(TAG, "onExtendFuncCallback:"+respStr);

            extendFuncCall(respStr);

        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    //分享图片
    private void shareImage(ShareInfo shareInfo, String shareState)
    {
        final String text = shareInfo.getText();
        String title = shareInfo.getTitle();
        String image = shareInfo.getImage();
        String url = shareInfo.getVideoUrl();
        String thumb = shareInfo.getShareThumb();
        String desc = shareInfo.getDesc();
        String link = shareInfo.getLink();
        String tag = shareInfo.getTag();
        String extJson = shareInfo.getExtJson();
        JSONObject ext = null;
        // If extJson is malformed, the parse error is printed, ext stays null, and the share
        // continues without extras.
        if(!TextUtils.isEmpty(extJson)) {
            try {
                ext = new JSONObject(extJson);
                UniSdkUtils.d(TAG, "ext:"+ext.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The image path is required. Without it the share is reported as failed before any
        // request is built.
        if(TextUtils.isEmpty(image)) {
            UniSdkUtils.d(TAG, "image is null");
            shareFinished(false);
            return;
        }

        ArrayList<String> imagePathList = new ArrayList<>();//分享图片的路径


        if(tag == null) tag = "";
        UniSdkUtils.d(TAG, "tag:" + tag);


        Share.Request request = new Share.Request();
        TitleObject titleObject = new TitleObject();
        ShareParam shareParam = null;
        // Only a non-empty text turns on newShare and attaches a ShareParam whose title is the
        // text. Otherwise the request has no shareParam.
        if (!TextUtils.isEmpty(text)) {

            request.newShare = true;
            shareParam = new ShareParam();
            request.shareParam = shareParam;
            shareParam.titleObject = titleObject;
            titleObject.title = text;
        }

        // Every top-level key of extJson is copied into request.extras through jsonToBundle.
        if (ext != null) {
            request.extras = new Bundle();
            jsonToBundle(request.extras, ext);
            UniSdkUtils.d(TAG, "request.extras: "+request.extras.toString());
        }

        // Below API 24 the raw file path is sent. From API 24 on, getFileUri turns it into a
        // content URI and grants read access. Any Throwable from that falls back to the raw path.
        if(Build.VERSION.SDK_INT < 24) {
            //低版本使用路径
            imagePathList.add(image);
        } else {
            try {
                //高版本使用FileProvider
                String contentUri = getFileUri(myCtx, image);
                imagePathList.add(contentUri);
                UniSdkUtils.d(TAG, "contentUri:" + contentUri);
            }catch (Throwable e) {
                e.printStackTrace();
                imagePathList.add(image);
                UniSdkUtils.d(TAG, "use path, image:" + image);
            }
        }

        // Tags are split on '#' and empty pieces are dropped. For example, "#game#fun" splits into
        // "", "game", "fun" and gives [game, fun], and "a##b" gives [a, b].
        if (!TextUtils.isEmpty(tag)) {
            String[] hashTagList = tag.split("#");
            ArrayList<String> tagList = new ArrayList<>();
            for (String hashTag : hashTagList) {
                if (!hashTag.isEmpty()) {
                    tagList.add(hashTag);
                }
            }
            request.mHashTagList = tagList;
        }

        ImageObject imageObject = new ImageObject();
        imageObject.mImagePaths = imagePathList;
        MediaContent mediaContent = new MediaContent();
        mediaContent.mMediaObject = imageObject;
        request.mMediaContent = mediaContent;
        // A non-empty state (the share id) is stored in mState. An empty one leaves it unset.
        if(!shareState.isEmpty()) {
            request.mState = shareState;//protect your taskId/shareId
        }
        douyinOpenApi .share(request);

    }

    //分享视频或者视频类型小程序
    private void videoShare(ShareInfo shareInfo, String shareState)
    {
        final String text = shareInfo.getText();
        String title = shareInfo.getTitle();
        String image = shareInfo.getImage();
        String url = shareInfo.getVideoUrl();
        String thumb = shareInfo.getShareThumb();
        String desc = shareInfo.getDesc();
        String link = shareInfo.getLink();
        String tag = shareInfo.getTag();
        String extJson = shareInfo.getExtJson();
        JSONObject ext = null;
        if(!TextUtils.isEmpty(extJson)) {
            try {
                ext = new JSONObject(extJson);
                UniSdkUtils.d(TAG, "ext:"+ext.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The video url is required for both the video and the mini-program types, because both
        // send a VideoObject.
        if(TextUtils.isEmpty(url)) {
            UniSdkUtils.d(TAG, "video is null");
            shareFinished(false);
            return;
        }

        if(tag == null) tag = "";
        UniSdkUtils.d(TAG, "tag:" + tag);


        Share.Request request = new Share.Request();
        ShareParam shareParam = null;
        // As in shareImage, the title and newShare are set only when text is non-empty.
        if (!TextUtils.isEmpty(text)) {
            request.newShare = true;
            shareParam = new ShareParam();
            request.shareParam = shareParam;
            TitleObject titleObject = new TitleObject();
            shareParam.titleObject = titleObject;
            titleObject.title = text;
            request.shareParam.titleObject = titleObject;
        }

        if (ext != null) {
            request.extras = new Bundle();
            jsonToBundle(request.extras, ext);
            UniSdkUtils.d(TAG, "request.extras: "+request.extras.toString());
        }

        // The plain video branch builds only hashtags and the video media. It sets no
        // MicroAppInfo.
        if("TYPE_VIDEO".equals(shareInfo.getType())) {
            ArrayList<String> videoPathList = new ArrayList<>();//分享视频的路径
            // Same path choice as for images: a raw path below API 24, otherwise a content URI
            // with a raw-path fallback on any Throwable.
            if (Build.VERSION.SDK_INT < 24) {
                //低版本使用路径
                videoPathList.add(url);
            } else {
                try {
                    //高版本使用FileProvider
                    String contentUri = getFileUri(myCtx, url);
                    videoPathList.add(contentUri);
                    UniSdkUtils.d(TAG, "contentUri:" + contentUri);
                }catch (Throwable e) {
                    e.printStackTrace();
                    videoPathList.add(url);
                    UniSdkUtils.d(TAG, "use path:" + url);
                }
            }

            if (!TextUtils.isEmpty(tag)) {
                String[] hashTagList = tag.split("#");
                ArrayList<String> tagList = new ArrayList<>();
                for (String hashTag : hashTagList) {
                    if (!hashTag.isEmpty()) {
                        tagList.add(hashTag);
                    }
                }
                request.mHashTagList = tagList;
            }

            VideoObject videoObject = new VideoObject();
            videoObject.mVideoPaths = videoPathList;

            MediaContent mediaContent = new MediaContent();
            mediaContent.mMediaObject = videoObject;

            request.mMediaContent = mediaContent;
            if(shareState != null && !shareState.isEmpty()) {
                request.mState = shareState;//protect your taskId/shareId
            }
            douyinOpenApi.share(request);

        } else if("TYPE_MINI_PROGRAM".equals(shareInfo.getType())) {
            ArrayList<String> videoPathList = new ArrayList<>();//分享视频的路径
            if (Build.VERSION.SDK_INT < 24) {
                //低版本使用路径
                videoPathList.add(url);
            } else {
                try {
                    //高版本使用FileProvider
                    String contentUri = getFileUri(myCtx, url);
                    videoPathList.add(contentUri);
                    UniSdkUtils.d(TAG, "contentUri:" + contentUri);
                }catch (Throwable e) {
                    e.printStackTrace();
                    videoPathList.add(url);
                    UniSdkUtils.d(TAG, "use path:" + url);
                }
            }
            VideoObject videoObject = new VideoObject();
            videoObject.mVideoPaths = videoPathList;
            MediaContent mediaContent = new MediaContent();
            mediaContent.mMediaObject = videoObject;
            request.mMediaContent = mediaContent;

            // The app id comes from config (see doSepcialConfigVal), not from ShareInfo.
            String miniProgramAppid = getPropStr("MINI_PROGRAM_APPID");
            UniSdkUtils.d(TAG, "MINI_PROGRAM_APPID:"+miniProgramAppid);
            UniSdkUtils.d(TAG, "url:"+link);
            UniSdkUtils.d(TAG, "videoUrl:"+url);
            UniSdkUtils.d(TAG, "title:"+title);
            UniSdkUtils.d(TAG, "desc:"+desc);
            if (!TextUtils.isEmpty(tag)) {
                String[] hashTagList = tag.split("#");
                ArrayList<String> tagList = new ArrayList<>();
                for (String hashTag : hashTagList) {
                    if (!hashTag.isEmpty()) {
                        tagList.add(hashTag);
                    }
                }
                request.mHashTagList = tagList;
            }

            MicroAppInfo microAppInfo = new MicroAppInfo();
            microAppInfo.setAppTitle(title);
            microAppInfo.setDescription(desc);
            microAppInfo.setAppId(miniProgramAppid);
            // The ShareInfo link becomes the mini program's app URL.
            microAppInfo.setAppUrl(link);

            request.mMicroAppInfo = microAppInfo;
            if(shareState != null && !shareState.isEmpty()) {
                request.mState = shareState;//protect your taskId/shareId
            }
            douyinOpenApi.share(request);
        }
    }

    /**
     * Copies each top-level key of json into dst and returns dst. String, Integer, Long and
     * Boolean values keep their type. Anything else, such as a double, a nested object, an array
     * or JSONObject.NULL, is stored as its toString() string. For example,
     * {"a":1,"b":1.5,"c":{"x":1}} gives putInt a=1, putString b="1.5" and putString c="{\"x\":1}".
     * An exception ends the loop, but keys already copied stay in dst.
     */
    public static Bundle jsonToBundle(Bundle dst, JSONObject json) {
        try {
            Iterator<String> iterator = json.keys();

            while(iterator.hasNext()) {
                String k = iterator.next();
                Object v = json.opt(k);
                if (v instanceof String) {
                    dst.putString(k, (String)v);
                } else if (v instanceof Integer) {
                    dst.putInt(k, (Integer)v);
                } else if (v instanceof Long) {
                    dst.putLong(k, (Long)v);
                } else if (v instanceof Boolean) {
                    dst.putBoolean(k, (Boolean)v);
                } else {
                    dst.putString(k, v.toString());
                }
            }
        } catch (Exception e) {
            UniSdkUtils.d(TAG,"jsonToBundle" +e.getMessage());
        }

        return dst;
    }


    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    private void runOnUiThread(Runnable r, Context activity) {
        ((Activity)activity).runOnUiThread(r);
    }
    /**
     * Parses funcJson and acts on methodId. A missing methodId makes getString throw, which is
     * handled in the catch block below.
     */
    @Override
    public void extendFunc(String funcJson) {
        JSONObject extendJson = new JSONObject();
        String channel = "";
        try
        {
            extendJson = new JSONObject(funcJson);
            String methodId = extendJson.getString("methodId");
            UniSdkUtils.d(TAG, "extendFunc:" + methodId);
            channel =  extendJson.optString("channel");

            // A request naming another channel is ignored without any reply. A request with no
            // channel is handled here.
            if(!TextUtils.isEmpty(channel)) {
                if(!getChannel().equalsIgnoreCase(channel)) {
                    return;
                }
            }

            // Scope defaults to user_info when absent. The request goes through a freshly created
            // api instance rather than the static field.
            if("authorize".equalsIgnoreCase(methodId)) {//授权
                String scope = extendJson.optString("scope");
                if(TextUtils.isEmpty(scope)) {
                    scope = "user_info";
                }
                DouYinOpenApi douyinOpenApi = DouYinOpenApiFactory.create((Activity) myCtx);
                Authorization.Request request = new Authorization.Request();
                request.scope = scope;
                douyinOpenApi .authorize(request);

            } else if("douyinShareCallback".equalsIgnoreCase(methodId)) {//分享回调
                int errorCode = extendJson.optInt("errorCode");
                String errorMsg =  extendJson.optString("errorMsg");

                ListenerManager.getInstance().onShareFinish(errorCode, errorMsg);
            } else if("douyinAuthCallback".equalsIgnoreCase(methodId)) {//授权回调
                String authCode = extendJson.optString("authCode");
                int errorCode = extendJson.optInt("errorCode");
                String errorMsg =  extendJson.optString("errorMsg");
                ListenerManager.getInstance().onAuth(authCode, errorCode, errorMsg);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // An error reply is sent only when a channel was read before the failure. If funcJson
            // itself failed to parse, channel is still empty and nothing is sent. The reply is the
            // original request JSON with respCode 10000 and the exception message added.
            if(!TextUtils.isEmpty(channel)) {
                try {
                    extendJson.put("respCode", 10000);
                    extendJson.put("respMsg", "unknow error:"+e.getMessage());
                    extendFuncCall(extendJson.toString());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

    }

    /**
     * Builds a content URI under the authority "<package>.unidouyin.fileprovider" and grants read
     * permission to three app package names. Any exception from the provider reaches the caller,
     * where shareImage and videoShare catch it and fall back to the raw path.
     */
    public String getFileUri(Context context, String path) {
        File file = new File(path);
        Uri fileUri = UniDouYinFileProvider.getUriForFile(context, myCtx.getPackageName() + ".unidouyin.fileprovider", file);
        context.grantUriPermission("com.ss.android.ugc.aweme", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission("com.ss.android.ugc.aweme.lite", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission("com.ss.android.ugc.live", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return fileUri.toString();
    }

    @Override
    protected String specialShareChannel(ShareInfo shareInfo) {
        // Share channel code 302 is claimed by this plugin. Any other code returns an empty
        // string.
        if(shareInfo.getShareChannel() == 302) {
            return getChannel();
        }
        return "";
    }
}
