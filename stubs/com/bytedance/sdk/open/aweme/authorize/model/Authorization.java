/* Stand-in for the DouYin open SDK (no registry serves it): the authorization (login) request and answer. */
package com.bytedance.sdk.open.aweme.authorize.model;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Authorization {
    public static final int TYPE = 2;

    /** The consent the app asks for: scope is a comma-separated list of permissions. */
    public static class Request extends BaseReq {
        private static final String KEY_SCOPE = "_douyin_params_scope";

        public String scope;

        @Override
        public void toBundle(Bundle bundle) {
            bundle.putString(KEY_SCOPE, scope);
        }
    }

    public static class Response extends BaseResp {
        private static final String KEY_AUTH_CODE = "_douyin_params_authcode";
        private static final String KEY_STATE = "_douyin_params_state";

        public String authCode;
        public String state;

        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString(KEY_AUTH_CODE, authCode);
            bundle.putString(KEY_STATE, state);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            authCode = bundle.getString(KEY_AUTH_CODE);
            state = bundle.getString(KEY_STATE);
        }
    }
}
