/* Stand-in for the DouYin open SDK (no registry serves it): videos to share. */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

import java.util.ArrayList;

public class VideoObject implements MediaObject {
    private static final String KEY_VIDEO_PATHS = "_douyin_params_video_paths";

    public ArrayList<String> mVideoPaths;

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putStringArrayList(KEY_VIDEO_PATHS, mVideoPaths);
    }
}
