/*
 * Bridges JSON extendFunc requests to a video editor, a video player and a live-wallpaper maker;
 * the channel has no login or payment of its own. Each request is keyed by methodId, and every
 * result returns through extendFuncCall as a JSON object that carries a methodId. Activity and
 * permission results from the host activity are forwarded to the editor. The setLiveWall flag
 * routes one activity result to the wallpaper manager after a wallpaper request. isDebug decides
 * at init whether the editor logs.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.unisdk.nglivewallpaper.CreateLivePhotoResultListener;
import com.netease.unisdk.nglivewallpaper.NgLiveWallPaperManager;
import com.netease.unisdk.ngvideoeditor.NgVideoEditor;
import com.netease.unisdk.ngvideoeditor.ShortVideoCreateLivePhotoNotification;
import com.netease.unisdk.ngvideoeditor.core.data.Constants;
import com.netease.unisdk.ngvideoeditor.utils.L;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class Sdkng_video_editor extends SdkBase {

    private static final String TAG = "UniSDK NG_VE#";
    private static final String CHANNEL = "ng_video_editor";
    private static final String SDK_VERSION = "1.7";

    /**
     * Set by an NtSetLiveWallPaper request, so the next activity result is also passed to
     * NgLiveWallPaperManager.
     */
    private boolean setLiveWall = false;

    public Sdkng_video_editor(Context ctx) {
        super(ctx);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    /**
     * 初始化SDK环境
     */
    @Override
    public void init(final OnFinishInitListener listener) {

        // Debug logging for the editor is set from isDebug before init reports success with code
        // 0.
        L.setDebug(isDebug());
        listener.finishInit(0);

    }

    @Override
    public String getLoginUid() {
        // This channel has no account, so both the uid and the session are null.
        return null;
    }

    @Override
    public void login() {

    }

    /**
     * 打开账号管理界面，如果sdk没有提供账号管理界面，可以什么都不做
     */
    @Override
    public void openManager() {

    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public void checkOrder(OrderInfo oi) {

    }

    @Override
    public void logout() {

    }

    @Override
    public void upLoadUserInfo() {

    }


    /**
     * SDk 回调方法
     *
     * @param requestCode 代表onActivityResult方法的requestCode
     * @param resultCode  代表onActivityResult方法的resultCode
     * @param data        代表onActivityResult方法的Intent data
     */
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.d(TAG, "sdkOnActivityResult ... ");
        // Every result goes to the video editor, but the wallpaper manager gets one only while a
        // wallpaper request is pending; the flag is cleared first, so only the first result after
        // the request reaches it.
        NgVideoEditor.onActivityResult((Activity) myCtx, requestCode, resultCode, data);
        if (setLiveWall) {
            setLiveWall = false;
            NgLiveWallPaperManager.onActivityResult((Activity) myCtx, requestCode);
        }
    }

    /**
     * SDk 回调方法
     */
    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        UniSdkUtils.d(TAG, "sdkOnRequestPermissionsResult ... ");
        // Only the request code and grant results are forwarded; the permission names are not.
        NgVideoEditor.onRequestPermissionsResult((Activity) myCtx, requestCode, grantResults);
    }

    @Override
    public void extendFunc(String param) {
        UniSdkUtils.d(TAG, "extendFunc : " + param);
        try {
            JSONObject jsonParam = new JSONObject(param);
            final String methodId = jsonParam.optString("methodId");

            //打开视频剪辑界面
            if ("NtEditVideo".equals(methodId)) {
                // A missing or non-positive maxEditingTime leaves the editor's duration settings
                // as they are; for example, 30 sets them and 0 does not.
                int maxEditingTime = jsonParam.optInt("maxEditingTime");
                if (maxEditingTime > 0) {
                    Constants.setDurationAndStride(maxEditingTime);
                }

                // res is shared by both callbacks, so each reply carries methodId NtEditVideo plus
                // either the two paths or user_action.
                final JSONObject res = new JSONObject();
                res.put("methodId", methodId);

                NgVideoEditor.openVideoEditor((Activity) myCtx, new NgVideoEditor.CallBack() {
                    @Override
                    public void onSuccess(final String videoPath, final String thumbnailPath) {
                        UniSdkUtils.d(TAG, "videoPath : " + videoPath);
                        UniSdkUtils.d(TAG, "thumbnailPath : " + thumbnailPath);
                        try {
                            res.put("videoPath", videoPath);
                            res.put("thumbnailPath", thumbnailPath);
                        } catch (JSONException e) {

                        }
                        //回调剪切后的视频路径和封面
                        extendFuncCall(res.toString());
                    }

                    @Override
                    public void onFailure(String msg) {
                        UniSdkUtils.d(TAG, "msg : " + msg);
                        try {
                            res.put("user_action", msg);
                        } catch (JSONException e) {

                        }
                        //回调关闭视频剪辑界面的用户行为
                        extendFuncCall(res.toString());
                    }
                });
                /*
                * 播放视频
                *
                * videoPath: 视频路径
                * isLivePhotoNeeded: 播放界面是否需要制作动态图按钮
                * livePhotoNotification: 点击播放界面制作动态图按钮的回调
                * */
            } else if ("NtPlayVideo".equals(methodId)) {
                String videoPath = jsonParam.optString("videoPath");
                boolean isLivePhotoNeeded = jsonParam.optBoolean("isLivePhotoNeeded");
                // onClose replies with methodId NtPlayVideo; the live-photo button and its result
                // both reply as NTShortVideoCreateLivePhotoNotification, told apart by btnClick
                // versus createLivePhotoResult.
                NgVideoEditor.playVideo((Activity) myCtx, videoPath, isLivePhotoNeeded, new ShortVideoCreateLivePhotoNotification() {
                    @Override
                    public void onClose() {
                        try {
                            JSONObject res = new JSONObject();
                            res.put("methodId", "NtPlayVideo");
                            res.put("user_action", "close_play_video");
                            extendFuncCall(res.toString());
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onBtnClick(String videoPath) {
                        try {
                            JSONObject res = new JSONObject();
                            res.put("methodId", "NTShortVideoCreateLivePhotoNotification");
                            res.put("videoPath", videoPath);
                            res.put("btnClick", "1");
                            extendFuncCall(res.toString());
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onCreateLivePhotoResult(String s, boolean isSuccess, String errorInfo) {
                        try {
                            JSONObject res = new JSONObject();
                            res.put("methodId", "NTShortVideoCreateLivePhotoNotification");
                            res.put("videoPath", s);
                            // Success is sent as the string "1" and failure as "0", not as JSON
                            // booleans.
                            res.put("createLivePhotoResult", isSuccess ? "1" : "0");
                            res.put("errorInfo", errorInfo);
                            extendFuncCall(res.toString());
                        } catch (Exception e) {

                        }
                    }
                });
                /*
                * 设置动态壁纸
                *
                * videoPath: 视频路径
                * setLiveWallPaperListener: 创建动态图是否成功
                * */

            } else if ("NtSetLiveWallPaper".equalsIgnoreCase(methodId)) {
                // This methodId is matched without regard to case, unlike the others; the flag is
                // set before the call so that the activity result it leads to reaches the
                // wallpaper manager.
                setLiveWall = true;
                String videoPath = jsonParam.optString("videoPath");
                NgLiveWallPaperManager.setLiveWallPaper((Activity) myCtx, videoPath, new CreateLivePhotoResultListener() {
                    @Override
                    public void onCreateLivePhotoResult(String videoPath, boolean isSuccess) {
                        try {
                            JSONObject res = new JSONObject();
                            res.put("methodId", "NTShortVideoCreateLivePhotoNotification");
                            res.put("videoPath", videoPath);
                            res.put("createLivePhotoResult", isSuccess ? "1" : "0");
                            extendFuncCall(res.toString());
                        } catch (Exception e) {

                        }
                    }
                });
            }
        } catch (Exception e) {
            // Malformed JSON or an exception while starting a request is logged and gets no reply;
            // exceptions inside the callbacks are dropped silently.
            UniSdkUtils.e(TAG, "extendFunc Exception : " + e.getMessage());
        }
    }

    /**
     * Debug is on if any of three checks passes, in this order: DEBUG_MODE or DEBUG_LOG set to 1,
     * a debug_log marker file under .data/ntUniSDK/base on mounted external storage, or the host
     * app's BuildConfig.DEBUG read by reflection. Any failure in the last two checks counts as not
     * debug.
     */
    private boolean isDebug() {
        int debugMode = getPropInt("DEBUG_MODE", 0);
        int debugLog = getPropInt("DEBUG_LOG", 0);
        if (1 == debugMode || 1 == debugLog) {
            return true;
        }

        try {
            String sdcardState = Environment.getExternalStorageState();

            if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
                String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                String filepath = sdDir + File.separator + ".data" + File.separator + "ntUniSDK" + File.separator
                        + "base" + File.separator + "debug_log";
                File configFile = new File(filepath);
                if (configFile.exists()) {
                    return true;
                }
            }
        } catch (Exception e) {

        }

        // BuildConfig is looked up under the package name, so when the class sits in another
        // package the lookup fails and the method falls through to false.
        String buildConfClz = myCtx.getPackageName() + ".BuildConfig";
        try {
            Class<?> buildConfClzClass = Class.forName(buildConfClz);
            Field field = buildConfClzClass.getDeclaredField("DEBUG");
            boolean isDebug = field.getBoolean(null);
            if (isDebug) {
                return true;
            }
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    protected String getUniSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }
}
