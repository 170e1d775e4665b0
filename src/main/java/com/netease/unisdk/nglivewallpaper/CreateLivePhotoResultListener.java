/*
 * Callback that NgLiveWallPaperManager.onActivityResult fires with the video path and whether
 * setting the wallpaper succeeded.
 */
package com.netease.unisdk.nglivewallpaper;

public interface CreateLivePhotoResultListener {

    void onCreateLivePhotoResult(String path, boolean isSuccess);

}
