/*
 * Callbacks that playVideo stores for live wallpaper results, closing and button actions.
 */
package com.netease.unisdk.ngvideoeditor;

public interface ShortVideoCreateLivePhotoNotification {


    /**
     * 生成动态壁纸结果回调
     */
    void onCreateLivePhotoResult(String path, boolean result, String content);


    void onClose();


    void onBtnClick(String action);

}
