/* Stand-in for the DouYin open SDK (no registry serves it): images to share. */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

import java.util.ArrayList;

public class ImageObject implements MediaObject {
    private static final String KEY_IMAGE_PATHS = "_douyin_params_image_paths";

    public ArrayList<String> mImagePaths;

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putStringArrayList(KEY_IMAGE_PATHS, mImagePaths);
    }
}
