/*
 * Holds the trimming limits in seconds and the fixed sizes and file name parts used by the editor.
 * MIN_DURATION, MAX_DURATION and STRIDE are mutable statics that setDurationAndStride resets
 * together, so every reader sees whatever values were set last.
 */
package com.netease.unisdk.ngvideoeditor.core.data;

/**
 * 核心常量
 */
public final class Constants {

    /**
     * 最短截取时长
     */
    public static int MIN_DURATION = 5;
    /**
     * 最长截取时长
     */
    public static int MAX_DURATION = 20;
    /**
     * 截取帧步长 stride
     * 以最长20s为例,会在RecyclerView中显示4张帧图 0,5,10,15   duration <5s 会显示1张帧图或0张帧图
     */
    public static int STRIDE = 5;

    /**
     * Example: duration 20 gives STRIDE 5 and MIN_DURATION 5; duration 3 gives 3/4 = 0, which is
     * clamped to 1, so MIN_DURATION becomes 1.
     */
    public static void setDurationAndStride(int duration) {
        MAX_DURATION = duration;
        STRIDE = duration/4;
        if (STRIDE <= 0) {
            STRIDE = 1;
        }
        MIN_DURATION = STRIDE;
    }

    /**
     * 帧图显示尺寸
     */
    public static final int FRAME_ITEM_SIZE = 100;
    /**
     * RecyclerView Item 分割线宽度
     */
    public static int RECYCLERVIEW_ITEM_DIVIDER_WIDTH = 10;

    public static final String VIDEO_PATH_PREFIX = "ng_video_";
    public static final String VIDEO_PATH_SUFFIX = ".mp4";

    public static final String THUMBNAIL_PATH_PREFIX = "ng_thumbnail_";
    public static final String THUMBNAIL_PATH_SUFFIX = ".png";

    public static final int VIDEO_THUMBNAIL_WIDTH = 300;
    public static final int VIDEO_THUMBNAIL_HEIGHT = 300;

    public static final String PICK_VIDEO_PATH = "pick_video_path";
    public static final String PICK_VIDEO_URI = "pick_video_uri";
}
