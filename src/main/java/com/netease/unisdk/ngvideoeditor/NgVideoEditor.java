/*
 * Entry point for picking, trimming and playing videos; all state is static. openVideoEditor
 * stores the callback and opens a picker, either at once when storage permission is held or later
 * from onRequestPermissionsResult. The picker activity is chosen by the manifest meta-data
 * ng_video_editor_flag and the screen orientation. The host forwards onActivityResult: a picked
 * video's path and uri go to an editor activity, while failures go to the callback.
 * onActivityResultFlag lets only one pick through until clearActivityResultFlag resets it.
 */
package com.netease.unisdk.ngvideoeditor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.netease.ntunisdk.modules.personalinfolist.HookManager;
import com.netease.unisdk.ngvideoeditor.core.VideoEditorActivity;
import com.netease.unisdk.ngvideoeditor.core.VideoEditorForPadActivity;
import com.netease.unisdk.ngvideoeditor.core.VideoPickerActivity;
import com.netease.unisdk.ngvideoeditor.core.VideoPickerForPadActivity;
import com.netease.unisdk.ngvideoeditor.core.VideoPlayerActivity;
import com.netease.unisdk.ngvideoeditor.utils.L;
import com.netease.unisdk.ngvideoeditor.utils.PermissionUtil;

/**
 * ng_video_editor
 */

public class NgVideoEditor {




    /**
     * Set by openVideoEditor; onActivityResult does nothing while it is null.
     */
    private static CallBack sCallBack;

    /**
     * Stored by playVideo and public so other code can reach it; each later playVideo call with a
     * non-empty path replaces it.
     */
    public static ShortVideoCreateLivePhotoNotification createLivePhotoNotification;

    /**
     * 是否onActivityResult已经进行过处理
     */
    private static boolean onActivityResultFlag = false;

    /**
     * Manifest meta-data key. "0", or no value, selects the pad activities; "1" selects pad in
     * landscape and phone in portrait; any other value opens nothing.
     */
    private static final String META_FLAG = "ng_video_editor_flag";

    /**
     * onActivityResult ignores any other request code.
     */
    private static final int VIDEO_PICK_REQUEST_CODE = 39;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 40;

    private static final String TAG = "NgVideoEditor";

    public interface CallBack{

        /**
         * 视频剪切成功后回调
         * @param videoPath 视频文件path
         * @param videoUri 视频文件uri
         */
        void onSuccess(String videoPath, String videoUri);

        /**
         * 剪切失败回调
         * @param str 失败信息提示
         */
        void onFailure(String str);
    }


    /**
     * Must be called before a later successful pick can be handled, because a success leaves the
     * flag set.
     */
    public static void clearActivityResultFlag(){

        onActivityResultFlag = false;
    }


    /**
     * 打开视频剪切器
     */
    public static void openVideoEditor(Activity activity, CallBack callBack){

        sCallBack = callBack;

        // With permission already held the picker opens at once; otherwise
        // onRequestPermissionsResult opens it later.
        if (PermissionUtil.checkPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openVideoPicker(activity);
        }else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    public static void playVideo(Activity activity, String playVideoPath, boolean isLivePhotoNeeded, ShortVideoCreateLivePhotoNotification createLivePhotoNotification){

        // An empty or null path starts nothing and leaves the stored notification unchanged.
        if (!TextUtils.isEmpty(playVideoPath)){
            NgVideoEditor.createLivePhotoNotification = createLivePhotoNotification;
            Intent intent = new Intent(activity, VideoPlayerActivity.class);
            intent.putExtra("play_video_path", playVideoPath);
            intent.putExtra("isLivePhotoNeeded", isLivePhotoNeeded);
            HookManager.startActivity(activity, intent );
        }


    }


    /**
     * 打开视频选择器
     */
    private static void openVideoPicker(Activity activity){

        String flag = getMetaDataValue(activity, META_FLAG);
        Intent intent = null;
        // Example: flag "1" in landscape gives VideoPickerForPadActivity; in portrait,
        // VideoPickerActivity.
        if (!TextUtils.isEmpty(flag) && flag.equals("0")){
            intent = new Intent(activity, VideoPickerForPadActivity.class);
        }else if (!TextUtils.isEmpty(flag) && flag.equals("1")){
            if (isLand(activity)){
                intent = new Intent(activity, VideoPickerForPadActivity.class);
            }else {
                intent = new Intent(activity, VideoPickerActivity.class);
            }
        }

        // Reached for any flag other than "0" or "1"; no activity opens and no callback fires.
        if (intent == null){
            return;
        }


        HookManager.startActivityForResult(activity, intent, VIDEO_PICK_REQUEST_CODE);
    }


    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){

        L.d(TAG, "onActivityResult,requestCode = " + requestCode);

        // Results for other requests, or arriving before any openVideoEditor in this process, are
        // ignored without touching the flag.
        if (sCallBack == null || requestCode != VIDEO_PICK_REQUEST_CODE){
            return;
        }

        if (onActivityResultFlag){
            //如果已经进行过回调，则忽略
            return;
        }

        // Set before handling, so a second result is ignored while this one is in progress. The
        // failure paths reset it so the user can pick again.
        onActivityResultFlag = true;

        // Any other result code also falls into the failure branch.
        if (requestCode == VIDEO_PICK_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null){

            //获取视频的path
            String videoPath = getVideoPath(activity, data);
            String videoUri = getVideoUri(data);

            L.d(TAG, "videoPath : " + videoPath);
            L.d(TAG, "videoUri : " + videoUri);

            // Neither the picker extra nor the media query gave a path.
            if (TextUtils.isEmpty(videoPath)){
                onActivityResultFlag = false;
                sCallBack.onFailure("getVideoPath fail");
                return;
            }

            // The flag stays set after this, so further picks are ignored until
            // clearActivityResultFlag runs.
            gotoEditorActivity(activity, videoPath, videoUri);
        }else {
            onActivityResultFlag = false;
            sCallBack.onFailure("click_cancel_trim");
        }
    }


    public static void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {

        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE
                && grantResults != null && grantResults.length > 0) {
            // Only the first grant result is checked. Below API 33 a denial opens nothing and no
            // callback fires. From API 33 on the permission is always denied and the clips go to
            // the app's own files, so the picker opens all the same.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= 33) {

                openVideoPicker(activity);

            }
        }
    }


    /**
     * 获取视频的path
     */
    private static String getVideoPath(Activity activity, Intent data){

        // The picker's own extra is preferred; the media store query on the data uri is the
        // fallback.
        String videoPath = data.getStringExtra("pick_video_path");

        if (TextUtils.isEmpty(videoPath)){
            try {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = HookManager.queryContentResolver(activity.getContentResolver(), selectedImage, filePathColumn, null, null, null);
                // Any failure here, such as a null uri or cursor or an empty result, is caught and
                // logged, leaving videoPath empty or null.
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                videoPath = cursor.getString(columnIndex);
                cursor.close();
            }catch (Exception e){
                L.e(TAG, "getVideoPath Exception : " + e.getMessage());
            }
        }

        return videoPath;
    }

    /**
     * 获取视频uri
     */
    private static String getVideoUri(Intent data){

        // Null when the picker set no such extra.
        return data.getStringExtra("pick_video_uri");
    }


    /**
     * Gives other classes access to the stored callback.
     */
    public static CallBack getCallBack() {
        return sCallBack;
    }



    /**
     * 进入剪切页面
     */
    private static void gotoEditorActivity(Activity activity, String videoPath, String videoUri){

        // Uses the same flag and orientation rules as openVideoPicker: flag "0", or flag "1" in
        // landscape, gives the pad editor.
        Intent intent = null;
        String flag = getMetaDataValue(activity, META_FLAG);
        if (!TextUtils.isEmpty(flag) && flag.equals("0")){
            intent = new Intent(activity, VideoEditorForPadActivity.class);
        }else if (!TextUtils.isEmpty(flag) && flag.equals("1")){
            if (isLand(activity)){
                intent = new Intent(activity, VideoEditorForPadActivity.class);
            }else {
                intent = new Intent(activity, VideoEditorActivity.class);
            }
        }
        if (intent == null){
            return;
        }
        // The editor receives the path and uri under these extra keys.
        intent.putExtra("Edit_video_path", videoPath);
        intent.putExtra("Edit_video_uri", videoUri);

        HookManager.startActivity(activity, intent);
    }


    /**
     * 是否为横屏（仅竖屏时返回false）
     */
    public static boolean isLand(Context context){

        // Starts true, so a square or undefined orientation, or an exception, counts as landscape.
        boolean resultValue = true;

        try {
            int orientation = context.getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                resultValue = true;

            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                resultValue = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultValue;
    }


    /**
     * 读取meta-data的值，不存在时返回"0"
     */
    public static String getMetaDataValue(Context context, String name) {
        Object ret = null;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai != null) {
                if (ai.metaData != null) {
                    ret = ai.metaData.get(name);
                }
            }
        } catch (Exception e) {
        }
        // Any lookup failure leaves ret null and yields "0". Values of any type become text, so a
        // numeric 1 in the manifest still yields "1".
        if (null == ret) ret = "0";
        return ret.toString();
    }






}
