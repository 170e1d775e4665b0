/*
 * Stand-in for the DouYin open SDK (no registry serves it): the share request (a title, hashtags,
 * images or videos, a mini program, extras and a state that the app gets back) and its answer.
 */
package com.bytedance.sdk.open.aweme.share;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.MicroAppInfo;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

import java.util.ArrayList;

public class Share {
    public static final int TYPE = 4;

    public static class Request extends BaseReq {
        private static final String KEY_NEW_SHARE = "_douyin_params_new_share";
        private static final String KEY_TITLE = "_douyin_params_title";
        private static final String KEY_EXTRAS = "_douyin_params_extras";
        private static final String KEY_HASHTAGS = "_douyin_params_hashtags";
        private static final String KEY_STATE = "_douyin_params_state";

        public boolean newShare;
        public ShareParam shareParam;
        public Bundle extras;
        public ArrayList<String> mHashTagList;
        public MediaContent mMediaContent;
        public String mState;
        public MicroAppInfo mMicroAppInfo;

        @Override
        public void toBundle(Bundle bundle) {
            bundle.putBoolean(KEY_NEW_SHARE, newShare);
            if (shareParam != null && shareParam.titleObject != null) {
                bundle.putString(KEY_TITLE, shareParam.titleObject.title);
            }
            if (extras != null) {
                bundle.putBundle(KEY_EXTRAS, extras);
            }
            if (mHashTagList != null) {
                bundle.putStringArrayList(KEY_HASHTAGS, mHashTagList);
            }
            if (mMediaContent != null && mMediaContent.mMediaObject != null) {
                mMediaContent.mMediaObject.toBundle(bundle);
            }
            if (mMicroAppInfo != null) {
                mMicroAppInfo.toBundle(bundle);
            }
            bundle.putString(KEY_STATE, mState);
        }
    }

    /** errorCode 0: shared; subErrorCode tells the DouYin app's own reason. */
    public static class Response extends BaseResp {
        private static final String KEY_SUB_ERROR_CODE = "_douyin_params_sub_error_code";

        public int subErrorCode;

        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt(KEY_SUB_ERROR_CODE, subErrorCode);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            subErrorCode = bundle.getInt(KEY_SUB_ERROR_CODE);
        }
    }
}
