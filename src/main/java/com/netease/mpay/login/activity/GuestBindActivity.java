/*
 * On creation, reads the stored device record and the account for the uid in the launch
 * parameters. When both exist it shows a bind prompt whose text comes from the cached login config
 * for that account's login type; otherwise it goes straight to reloadQrCode. The prompt's
 * callbacks send a switch to reloadQrCode and a close to onBackPressed. A selection stores the
 * chosen bind status on the account record and finishes the flow with a LoginResult for that
 * account.
 */
package com.netease.mpay.login.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.intent.LoginParams;
import com.netease.mpay.intent.LoginResult;
import com.netease.mpay.login.LoginManager;
import com.netease.mpay.server.response.ConfigCache;
import com.netease.mpay.server.response.LoginConfig;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.module.AccountRecord;
import com.netease.mpay.storage.module.DeviceInfo;
import com.netease.mpay.view.content.GuestBindView;

public class GuestBindActivity extends BaseLoginFlowActivity {
    private StorageManager storage;
    private DeviceInfo userInfo;
    private AccountRecord accountInfo;

    public GuestBindActivity(FragmentActivity activity) {
        super(activity);
    }

    @Override
    protected LoginParams parseIntent(Intent intent) {
        return new LoginParams(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.storage = new StorageManager(activity, ((LoginParams) intentData).getGameId());
        this.userInfo = storage.getDeviceStorage().read();
        this.accountInfo = LoginManager.getInstance().getAccount(((LoginParams) intentData).getUid());
        // Both reads must be non-null; if either record is missing, the bind prompt is never
        // built.
        if (userInfo != null && accountInfo != null) {

            // The config is chosen by the account's loginType, and its title, content and tips
            // become the prompt text.
            LoginConfig info = ConfigCache.get(activity, ((LoginParams) intentData).getGameId()).getConfig(accountInfo.loginType);
            // The boolean argument is true only when the launch parameters carry no caller.
            GuestBindView ui = new GuestBindView(
                    activity, info.title, info.content, info.tips,
                    ((LoginParams) intentData).caller == null,
                    new GuestBindView.Callback() {
                        @Override
                        public void onSwitch() {
                            reloadQrCode();
                        }

                        @Override
                        public void onClose() {
                            onBackPressed();
                        }

                        @Override
                        public void onSelected(int status) {
                            // Status and the confirmed flag are set on the in-memory record before
                            // saving, so the stored copy and the LoginResult carry the same
                            // values.
                            accountInfo.bindStatus = status;
                            accountInfo.bindConfirmed = true;

                            // 保存账号信息
                            storage.getAccountRecords().save(accountInfo, ((LoginParams) intentData).getUid(), true);

                            ((LoginParams) intentData).finishWithResult(activity, new LoginResult(accountInfo));
                        }
                    });
            ui.show();
        } else {
            reloadQrCode();
        }
    }
}
