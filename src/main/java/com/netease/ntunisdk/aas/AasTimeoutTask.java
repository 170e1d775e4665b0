/*
 * Runs when the anti-addiction time runs out and decides what the player sees next. It first
 * yields to blocking checks on the role cache and focus tracker. For a missing or authenticated
 * role whose authState is not 4, it shows a forced-quit alert, whose confirm logs out, only if the
 * role needs anti-addiction, then stops. Otherwise restricted mode shows the real-name guide, and
 * normal mode queues a QUERY event whose answer RealNameResultHandler handles.
 */
package com.netease.ntunisdk.aas;

import android.text.TextUtils;

import com.netease.ntunisdk.aas.wigdet.AasAlert;
import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.aas.wigdet.Tracker;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;

public final class AasTimeoutTask implements Runnable {
    public final AntiAddiction addiction;

    @Override
    public final void run() {
        // If either check reports a block, the task ends without showing anything.
        if (addiction.roleCache.checkBlock(3, null)) return;
        if (addiction.focusTracker.blockDialog(1000)) return;

        // 无角色或角色已鉴权，且鉴权状态不为 4 时：需要防沉迷的角色弹出退出提示，随后结束
        if (null == addiction.sessionManager.currentRole ? true : addiction.sessionManager.currentRole.isAuthenticated()) {
            GameRole r = addiction.sessionManager.currentRole;
            // Inside this branch every path returns except authState 4, which drops through to the
            // real-name handling below; a null role returns with nothing shown.
            if (!((null != r && r.authState == 4) ? true : false)) {
                if (null != r && r.isNeedAAS && r.isAuthenticated()) {
                    String referer = addiction.lastMessage;
                    // An empty last server message falls back to the plugin's forced-quit string
                    // resource.
                    if (TextUtils.isEmpty(referer)) {
                        SkinCheckInfo skinCheckInfo = PluginSkinInfo.skinCheckInfo;
                        referer = PluginManagerProxy.getInstance("Anti-Addiction").getString(addiction.gameActivity, R.string.noah_game__aas_force_quit_msg);
                    }

                    // Taps on the message do nothing; the confirm button resets the countdown and
                    // reports logout through LogoutClickListener.
                    AasAlert createAasAlert = AasAlert.create(addiction.gameActivity, referer, new EmptySpanClickListener(), new LogoutClickListener(this));
                    createAasAlert.title = "aas_timeout";
                    createAasAlert.confirmEvent = "confirm";
                    // The page switch is tracked only when the dialog was actually created.
                    if (createAasAlert.dialog != null) {
                        Tracker.getInstance().logPageSwitch(createAasAlert.activity, createAasAlert.title);
                        return;
                    }
                }
                return;
            }
        }

        AntiAddiction current = addiction;
        // Reached for an unauthenticated role, or an authenticated one whose authState is 4.
        if (current.config.restrictedMode) {
            AntiAddiction.showRealnameGuide(current, current.lastMessage);
        } else {
            RoleSession session = current.sessionManager;
            RealNameResultHandler handler = new RealNameResultHandler(current);
            // Without a current role no query is sent and nothing else happens.
            if (session.currentRole != null) {
                String udid = AntiAddiction.getInstance().getConfig().udid;
                String sdkUid = session.currentRole.sdkUid;
                String loginChannel = AntiAddiction.getInstance().getConfig().loginChannel;
                GameRole role = session.currentRole;
                String platform = role.platform;
                String username = role.username;
                Object[] args = {udid, sdkUid, loginChannel};
                AasLog.logger.d(AasLog.formatLog("AAS-Core", "syncRealnameStatus call"), args);
                // The QUERY event carries device, user and channel ids plus the login serial; the
                // server's aasGuide in the reply decides the next step.
                session.eventQueue.execute(new GameEvent(GameEventType.QUERY, udid, sdkUid, loginChannel, session.loginSN, platform, username), handler);
            }
        }
    }

    public AasTimeoutTask(AntiAddiction addiction) {
        this.addiction = addiction;
    }

}
