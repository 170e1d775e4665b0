/*
 * Shows a registration web page. onCreate sets the page title, then has UrsRegisterTask build a
 * request and loads that request in the web view instead of executing the task. The isGuestBind
 * flag in LoginParams selects GUEST_BIND_URS or REGIST_URS. The same flag, along with
 * guestAccount, is also passed into buildRequest.
 */
package com.netease.mpay.login.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.R;
import com.netease.mpay.intent.LoginParams;
import com.netease.mpay.task.UrsRegisterTask;
import com.netease.mpay.widget.webview.BaseWebActivity;

public class RegisterWebActivity extends BaseWebActivity {
    private Resources resources;

    public RegisterWebActivity(FragmentActivity activity) {
        super(activity);

    }

    @Override
    protected LoginParams parseIntent(Intent intent) {
        return new LoginParams(intent);
    }

    @Override
    protected WebConfig createWebConfig() {
        return new WebConfig(((LoginParams) intentData).getWebArgs());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // resources must be set before setRegistrationTitle reads the title string from it.
        this.resources = activity.getResources();
        setRegistrationTitle();
        startRegisterTask();
    }

    private void setRegistrationTitle() {
        super.setPageTitle(resources.getString(R.string.netease_mpay__login_registration_title));
    }

    private void startRegisterTask() {
        UrsRegisterTask task = new UrsRegisterTask(activity, ((LoginParams) intentData).getGameId(), ((LoginParams) intentData).getUid(), ((LoginParams) intentData).isGuestBind ?
                UrsRegisterTask.Type.GUEST_BIND_URS : UrsRegisterTask.Type.REGIST_URS);
        // The task is used only to build the request, with null as its first argument; the page
        // then loads that request.
        load(task.buildRequest(null, ((LoginParams) intentData).guestAccount, ((LoginParams) intentData).isGuestBind));
    }
}
