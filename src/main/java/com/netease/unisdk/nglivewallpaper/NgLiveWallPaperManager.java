/*
 * Sets a video as the live wallpaper by alternating between two wallpaper services, and reports
 * the outcome to a listener. setLiveWallPaper saves the video path and the chosen service in the
 * private preferences file ng_ve_live_wall. It then records the running wallpaper service and
 * starts the system wallpaper screen for a result. The host must forward its onActivityResult
 * here; that call reports success only when the running service changed. The static fields carry
 * state between those two calls, and a second setLiveWallPaper before the result overwrites them.
 */
package com.netease.unisdk.nglivewallpaper;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.netease.unisdk.ngvideoeditor.livewallpaper.lib.R;

public class NgLiveWallPaperManager {

    /**
     * Request code given to startActivityForResult; onActivityResult ignores any other code.
     */
    private static final int WALLPAPERSERVICE_REQUESTCODE = 7;

    /**
     * Values stored under the key "service". The default 0, when nothing is stored, takes the same
     * branch as 2, so the first call picks service 1.
     */
    private static final int RUNNING_WALLPAPERSERVICE_1 = 1;
    private static final int RUNNING_WALLPAPERSERVICE_2 = 2;

    private static String livePhotoPath;
    private static CreateLivePhotoResultListener livePhotoResultListener;
    /**
     * Service name of the wallpaper running just before the screen opened; null when no live
     * wallpaper was running.
     */
    private static String runningWallPaperServiceName;

    public static void setLiveWallPaper(Activity activity, String path, CreateLivePhotoResultListener listener) {
        livePhotoPath = path;
        livePhotoResultListener = listener;

        // Written with commit before the screen opens, so the wallpaper engine reads this path
        // from the same preferences when it starts.
        saveVideoPath(activity, path);

        // Alternating means the requested service always differs from the one chosen last time, so
        // a successful set changes the running service name, which is what onActivityResult
        // checks.
        ComponentName mComponentName;

        //上一次使用的是NgLiveWallPaperService1，现在必须得用NgLiveWallPaperService2
        if (getRunningWallPaperService(activity) == RUNNING_WALLPAPERSERVICE_1){
            //使用NgLiveWallPaperService2
            mComponentName = new ComponentName(activity.getPackageName(), NgLiveWallPaperService2.class.getCanonicalName());
            setRunningWallPaperService(activity, RUNNING_WALLPAPERSERVICE_2);
        }else {
            //使用NgLiveWallPaperService1
            mComponentName = new ComponentName(activity.getPackageName(), NgLiveWallPaperService.class.getCanonicalName());
            setRunningWallPaperService(activity, RUNNING_WALLPAPERSERVICE_1);
        }

        try {

            final Intent intent = new Intent();
            // API 16 and above can name the target component directly; older versions only open
            // the generic live wallpaper chooser, where the user must pick it.
            if (Build.VERSION.SDK_INT>15) {

                intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,mComponentName);
            }else {
                intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            }

            // Read before the screen opens, giving the baseline for the comparison in
            // onActivityResult.
            runningWallPaperServiceName = getRunningWallpaper(activity);
            Log.d("NgWallPaper", "runningWallPaperServiceName = " + runningWallPaperServiceName);

            activity.startActivityForResult(intent, WALLPAPERSERVICE_REQUESTCODE);
        }catch (Exception e){
            // A failure to start is only logged; this method makes no listener callback.
            e.printStackTrace();
        }

    }


    /**
     * resultCode is not used; the outcome is judged only from the wallpaper service running now.
     */
    public static void onActivityResult(Activity activity, int requestCode){

        // The listener is static and set only in setLiveWallPaper; if that has not run in this
        // process, the result is ignored.
        if (requestCode == WALLPAPERSERVICE_REQUESTCODE && livePhotoResultListener != null){

            String nowRunningWallPaperServiceName = getRunningWallpaper(activity);
            Log.d("NgWallPaper", "nowRunningWallPaperServiceName = " + nowRunningWallPaperServiceName);

            // Example: NgLiveWallPaperService was running before and NgLiveWallPaperService2 runs
            // now, so the names differ, a toast shows and the listener gets true. A null or empty
            // name, meaning no live wallpaper, reports false.
            if (!TextUtils.isEmpty(nowRunningWallPaperServiceName)){

                //设置成功
                if (!nowRunningWallPaperServiceName.equals(runningWallPaperServiceName)){
                    Toast.makeText(activity, R.string.set_wallpaper_success, Toast.LENGTH_SHORT).show();
                    livePhotoResultListener.onCreateLivePhotoResult(livePhotoPath, true);
                }else {
                    //壁纸服务未变化，视为设置失败
                    livePhotoResultListener.onCreateLivePhotoResult(livePhotoPath, false);
                }
            }else {
                livePhotoResultListener.onCreateLivePhotoResult(livePhotoPath, false);
            }
        }

    }


    /**
     * Returns the class name of the live wallpaper service now running, or null when the current
     * wallpaper is not a live one.
     */
    private static String getRunningWallpaper(Context mContext) {

        WallpaperManager mWallpaperManager =
                WallpaperManager.getInstance(mContext);
        WallpaperInfo wallpaperInfo = mWallpaperManager.getWallpaperInfo();
        if (wallpaperInfo != null) {
            return wallpaperInfo.getServiceName();
        } else {
            return null;
        }
    }





    private static void saveVideoPath(Context context, String path){

        SharedPreferences preferences = context.getSharedPreferences("ng_ve_live_wall", Context.MODE_PRIVATE);
        preferences.edit().putString("path", path).commit();

    }

    /**
     * Returns the service chosen last time, 1 or 2, or 0 if none has been recorded.
     */
    private static int getRunningWallPaperService(Context context){

        SharedPreferences preferences = context.getSharedPreferences("ng_ve_live_wall", Context.MODE_PRIVATE);
        return preferences.getInt("service", 0);
    }

    private static void setRunningWallPaperService(Context context, int service){

        SharedPreferences preferences = context.getSharedPreferences("ng_ve_live_wall", Context.MODE_PRIVATE);
        preferences.edit().putInt("service", service).commit();
    }

}
