/*
 * Tests the anti-addiction channel end to end under Robolectric. setUp takes the AasServer from
 * AasHarness, sets its limits to 600 and 120, and starts a harness app, so each test begins with
 * an initialised SDK. Tests drive the plug-in with JSON extend-function calls through app.call and
 * poll with AasHarness.waitFor. They then check three things: the requests the server recorded by
 * path, the messages the game callback heard, and the latest dialog Robolectric shows. The enter
 * and check helpers wrap the role-entry and real-name-check calls that most tests need first.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.netease.mcount.ClientLogAgent;
import com.netease.ntunisdk.aas.AasHarness;
import com.netease.ntunisdk.aas.AntiAddiction;
import com.netease.ntunisdk.aas.R;
import com.netease.ntunisdk.aas.wigdet.FloatCountdown;
import com.netease.ntunisdk.aas.wigdet.NtSdkTagParser;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.server.AasServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SdkChannelAASTest {
    private AasHarness app;
    private AasServer server;

    @Before
    public void setUp() throws Exception {
        server = AasHarness.server();
        // The first limit is the play time in seconds that aasLeftTime reports on role entry.
        // queryAasLeftTime expects just under 600, and tests that need a timeout lower it before
        // entering.
        server.setLimits(600, 120);
        app = new AasHarness().start();
    }

    @Test
    public void initFetchesTheConfigAndBuildsTheCountdownViews() throws Exception {
        // Only the newest /config request is checked, so any record from an earlier start does not
        // affect the result.
        List<JSONObject> config = server.received("/config");
        assertEquals("g0", config.get(config.size() - 1).getString("gameid"));
        assertNotNull(AntiAddiction.getInstance().countDownView);
        assertNotNull(AntiAddiction.getInstance().countdownInfo);
    }

    @Test
    public void aMinorCountsDownUntilTheTimeoutAlertLogsOutOnce() throws Exception {
        // With 3 seconds left the flow runs in this order: aasLeftTime reports 3, the minor notice
        // shows, a /client_timing report arrives, the countdown text appears in the activity, and
        // then the used-up alert shows with a /client_quit record.
        server.setLimits(3, 1);
        enter("m1");
        JSONObject left = app.lastHeard("aasLeftTime");
        assertEquals(1, left.getInt("needAAS"));
        assertEquals(3, left.getLong("leftTimeSeconds"));
        AasHarness.waitFor(() -> alertShowing("Players under 18"));
        AasHarness.waitFor(() -> !received("/client_timing", "m1").isEmpty());
        assertTrue(received("/client_timing", "m1").get(0).getLong("online_time") > 0);
        AasHarness.waitFor(() -> text(app.activity.getWindow().getDecorView()).contains("Play time left today"));
        AasHarness.waitFor(() -> alertShowing("used up"));
        assertEquals(2, received("/client_quit", "m1").get(0).getInt("quit_reason"));
        // The quit is reported to the server, but logout still waits for the player to confirm the
        // alert.
        assertEquals(0, app.count("logoutDone"));

        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.noah_game__aas_confirm)).performClick();
        AasHarness.waitFor(() -> app.count("extendFuncCall {\"methodId\":\"onAasExitGame\"") > 0);
        assertEquals(1, app.count("logoutDone 0"));
        JSONObject click = lastEvent("view_clicked");
        assertEquals("aas_timeout", click.getString("page"));
        assertEquals("confirm", click.getString("action"));
    }

    @Test
    public void aGuestSeesTheFloatingCountdownWhereTheGameAsks() throws Exception {
        server.setAccount("g1", AasServer.GUEST);
        SdkMgr.getInst().setPropInt("FEATURE_HAS_REALNAME_DIALOG", 1);
        enter("g1");
        FloatCountdown countdown = AntiAddiction.getInstance().countDownView;
        // The 600 seconds set in setUp appear on the floating countdown as "10 min left" (600 /
        // 60).
        AasHarness.waitFor(() -> countdown.leftTimeView != null && "10 min left".contentEquals(countdown.leftTimeView.getText()));
        // Each round clears the label and waits for the label to be filled again, which shows the
        // countdown keeps rewriting it rather than setting it once.
        for (int refresh = 0; refresh < 2; refresh++) {
            countdown.leftTimeView.setText("");
            AasHarness.waitFor(() -> countdown.leftTimeView.getText().length() > 0);
        }

        // The test expects xGravity 3 and yGravity 1 to end up as RIGHT | TOP, and the offsets to
        // be copied unchanged into layoutParams.x and y.
        app.call("{\"methodId\":\"updateAasCountdownPosition\",\"xGravity\":3,\"yGravity\":1,\"xOffset\":10,\"yOffset\":20}");
        assertEquals(Gravity.RIGHT | Gravity.TOP, countdown.layoutParams.gravity);
        assertEquals(10, countdown.layoutParams.x);
        assertEquals(20, countdown.layoutParams.y);
    }

    @Test
    public void aGuestLoginWithoutTimeIsBoundAndLoggedOut() throws Exception {
        // Both properties are set, so a guest login with a zero limit leads first to ntGuestBind
        // and then to a logout.
        SdkMgr.getInst().setPropInt("INNER_MODE_AAS_AUTO_GUESTBIND", 1);
        SdkMgr.getInst().setPropInt("UNISDK_GUEST_LOGIN_STATE", 1);
        server.setLimits(0, 120);
        enter("m10");
        AasHarness.waitFor(() -> app.count("ntGuestBind") > 0);
        AasHarness.waitFor(() -> app.count("logoutDone 0") > 0);
    }

    @Test
    public void roleQuitReportsTheRolesQuit() throws Exception {
        enter("m2");
        app.call("{\"methodId\":\"roleQuit\"}");
        AasHarness.waitFor(() -> !received("/client_quit", "m2").isEmpty());
        JSONObject quit = received("/client_quit", "m2").get(0);
        // The quit record must carry the role_enter_sn left by the earlier roleEnter, so it cannot
        // be empty.
        assertEquals(6, quit.getInt("quit_reason"));
        assertFalse(quit.getString("role_enter_sn").isEmpty());
    }

    @Test
    public void channelRoleQuitQuitsOnlyForItsCodes() throws Exception {
        enter("m3");
        app.call("{\"methodId\":\"unisdkChannelAASRoleQuit\",\"code\":5}");
        // The idle gives the plug-in time to send a request if code 5 caused one; an empty check
        // straight after the call would pass without proving anything.
        AasHarness.idle(300);
        assertTrue(received("/client_quit", "m3").isEmpty());
        // Code 12, unlike 5, must produce a /client_quit.
        app.call("{\"methodId\":\"unisdkChannelAASRoleQuit\",\"code\":12}");
        AasHarness.waitFor(() -> !received("/client_quit", "m3").isEmpty());
    }

    @Test
    public void anAdultPassesTheRealNameCheck() throws Exception {
        server.setAccount("a1", AasServer.ADULT);
        check("a1");
        // The check result comes back to the host asynchronously, so the code is read only after
        // the callback has arrived.
        AasHarness.waitFor(() -> app.hostCall("checkRealnameWithSnCallback") != null);
        assertEquals(0, checkCode());
    }

    @Test
    public void aMinorWithoutTimeIsRefusedAsRealNamed() throws Exception {
        // A minor with no time left gets the used-up alert first; the check callback, code -2, is
        // sent only after the confirm click.
        server.setLimits(0, 120);
        check("m4");
        AasHarness.waitFor(() -> alertShowing("used up"));
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.noah_game__aas_confirm)).performClick();
        AasHarness.waitFor(() -> app.hostCall("checkRealnameWithSnCallback") != null);
        assertEquals(-2, checkCode());
        // The same -2 is also written to the client log as a string raw_code.
        assertEquals("-2", lastEvent("client_log").getString("raw_code"));
    }

    @Test
    public void aGuestWithoutTimeIsRefusedAsNotRealNamed() throws Exception {
        server.setAccount("g2", AasServer.GUEST);
        server.setLimits(0, 120);
        check("g2");
        // A guest with no time gets the trial-over alert instead, and after confirming the result
        // is -1.
        AasHarness.waitFor(() -> alertShowing("trial is over"));
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.noah_game__aas_confirm)).performClick();
        AasHarness.waitFor(() -> app.hostCall("checkRealnameWithSnCallback") != null);
        assertEquals(-1, checkCode());
    }

    @Test
    public void aGuestPassesAfterTheHostsRealNameDialog() throws Exception {
        server.setAccount("g3", AasServer.GUEST);
        server.setLimits(0, 120);
        // With the host's real-name dialog enabled, the guest is sent to showRealnameDialog with
        // isChecking true instead of being refused.
        SdkMgr.getInst().setPropInt("FEATURE_HAS_REALNAME_DIALOG", 1);
        check("g3");
        AasHarness.waitFor(() -> app.hostCall("showRealnameDialog") != null);
        assertTrue(app.hostCall("showRealnameDialog").getBoolean("isChecking"));

        // The account becomes adult on the server before the game answers for the dialog. The
        // re-query of /client_query_aas for g3 therefore returns adult, and the check passes with
        // 0.
        server.setAccount("g3", AasServer.ADULT);
        app.call("{\"methodId\":\"unisdkChannelAAS\",\"sourceMethodId\":\"showRealnameDialog\",\"isChecking\":true,"
                + "\"hasRealNameSet\":true,\"sdkUid\":\"g3\",\"platform\":\"ad\"}");
        AasHarness.waitFor(() -> app.hostCall("checkRealnameWithSnCallback") != null);
        assertEquals(0, checkCode());
        assertEquals("g3", server.received("/client_query_aas").get(server.received("/client_query_aas").size() - 1).getString("sdkuid"));
    }

    @Test
    public void withoutAServerTheCheckPassesAtOnce() throws Exception {
        // With an empty server URL the check answers synchronously, with no waitFor, and sends no
        // /check_enter request.
        SdkMgr.getInst().setPropStr("UNISDK_JF_GAS3_URL", "");
        // The count is taken before the check so that requests from earlier work do not spoil the
        // comparison.
        int checks = server.received("/check_enter").size();
        check("m5");
        assertEquals(0, checkCode());
        assertEquals(checks, server.received("/check_enter").size());
    }

    @Test
    public void aRealNameUpdateToAdultLiftsTheLimit() throws Exception {
        enter("m6");
        server.setAccount("m6", AasServer.ADULT);
        // After the server switches m6 to adult, this call lifts the limit: needAAS becomes 0 and
        // the left time becomes Integer.MAX_VALUE. It also ends the limited session with a quit
        // record.
        app.call("{\"methodId\":\"updateRealnameStatus\",\"sdkUid\":\"m6\",\"platform\":\"ad\",\"hasRealNameSet\":true}");
        AasHarness.waitFor(() -> app.lastHeard("aasLeftTime").optInt("needAAS") == 0);
        assertEquals(Integer.MAX_VALUE, app.lastHeard("aasLeftTime").getLong("leftTimeSeconds"));
        assertEquals(8, received("/client_quit", "m6").get(0).getInt("quit_reason"));
    }

    @Test
    public void aForcedRealNameLeftUnsetLogsOut() throws Exception {
        // No role has entered. A forced real-name update without hasRealNameSet still exits the
        // game and logs out exactly once.
        app.call("{\"methodId\":\"updateRealnameStatus\",\"sdkUid\":\"m7\",\"platform\":\"ad\",\"isForceRealName\":true}");
        AasHarness.waitFor(() -> app.count("extendFuncCall {\"methodId\":\"onAasExitGame\"") > 0);
        assertEquals(1, app.count("logoutDone 0"));
    }

    @Test
    public void withoutTheAutoAlertTheGameHearsTheTimeoutAndAsksForTheAlert() throws Exception {
        // Both the property and the disableAutoTimeoutAlert call are set before entry, so the
        // timeout reaches the game as didReachAasTimeout rather than as a dialog.
        SdkMgr.getInst().setPropInt("DISABLE_AUTO_TIMEOUT_ALERT", 1);
        app.call("{\"methodId\":\"disableAutoTimeoutAlert\"}");
        server.setLimits(1, 120);
        enter("m8");
        AasHarness.waitFor(() -> app.lastHeard("didReachAasTimeout") != null);
        // The 200 ms idle gives an automatic alert time to appear; none may appear until
        // showAasTimeoutAlert asks for it.
        AasHarness.idle(200);
        assertFalse(alertShowing("used up"));
        app.call("{\"methodId\":\"showAasTimeoutAlert\"}");
        AasHarness.waitFor(() -> alertShowing("used up"));
    }

    @Test
    public void queryAasLeftTimeAnswersForTheEnteredRole() throws Exception {
        app.call("{\"methodId\":\"queryAASLeftTime\"}");
        // Before any role has entered, the query answers with an empty result string.
        assertEquals("", app.lastHeard("queryAASLeftTime").getString("result"));
        enter("m9");
        app.call("{\"methodId\":\"queryAASLeftTime\"}");
        JSONObject result = new JSONObject(app.lastHeard("queryAASLeftTime").getString("result"));
        // The range allows for up to 10 seconds to pass between role entry and the query, counting
        // down from the 600 set in setUp.
        assertTrue(result.getLong("leftTime") > 590 && result.getLong("leftTime") <= 600);
        assertTrue(result.getBoolean("isRealname"));

        server.setAccount("g9", AasServer.GUEST);
        enter("g9");
        app.call("{\"methodId\":\"queryAASLeftTime\"}");
        result = new JSONObject(app.lastHeard("queryAASLeftTime").getString("result"));
        assertTrue(result.getLong("leftTime") > 590 && result.getLong("leftTime") <= 600);
        assertFalse(result.getBoolean("isRealname"));
    }

    @Test
    public void setSkinReloadsTheSkinPlugin() throws Exception {
        // The zip holds a skin/aas.pkg entry whose bytes are not a valid package.
        File skin = new File(app.activity.getCacheDir(), "skin.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(skin))) {
            zip.putNextEntry(new ZipEntry("skin/aas.pkg"));
            zip.write("not a package".getBytes());
        }
        FloatCountdown before = AntiAddiction.getInstance().countDownView;
        app.call("{\"methodId\":\"setskin\",\"path\":\"" + skin + "\"}");
        // The lower-case id leaves the countdown view untouched, so only the exact setSkin id
        // reloads the skin.
        assertEquals(before, AntiAddiction.getInstance().countDownView);

        // setSkin records the path, unpacks aas.pkg into the external files directory, leaves
        // getApplySkin false, and rebuilds the countdown view.
        app.call("{\"methodId\":\"setSkin\",\"path\":\"" + skin + "\"}");
        assertEquals(skin.toString(), AntiAddiction.getInstance().getSkinPath());
        assertTrue(new File(app.activity.getExternalFilesDir(null), "aas.pkg").isFile());
        assertFalse(PluginManager.getInstance("Anti-Addiction").getApplySkin());
        assertNotSame(before, AntiAddiction.getInstance().countDownView);
    }

    @Test
    public void showAasDialogShowsTaggedTextWhoseLinksOpen() throws Exception {
        // Registers an activity for the link's ACTION_VIEW intent, so the package manager can
        // resolve it when the span is clicked.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "Browser";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rules.example/aas"));
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        boolean[] confirmed = {false};
        SdkChannelAAS sdk = (SdkChannelAAS) SdkMgr.getInst().getSdkInstMap().get(SdkChannelAAS.CHANNEL);
        // The ntsdk tag is removed from the visible text, leaving "Read the rules.", and its
        // contents become a ClickableSpan. showAASDialog returns true once the dialog is queued.
        assertTrue(sdk.showAASDialog("Notice", "Read <ntsdk action=\"outlink\" href=\"https://rules.example/aas\" "
                + "color=\"0x0000FF\" underline=\"true\">the rules</ntsdk>.", new NtSdkTagParser.OnSpanClickListener() {
                }, "OK", (dialog, which) -> confirmed[0] = true, null, null));
        // The short idle lets the posted dialog show before the latest dialog is looked up.
        AasHarness.idle(20);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Notice", ((TextView) dialog.findViewById(R.id.noah_game__aas_alert_title)).getText().toString());
        TextView message = dialog.findViewById(R.id.noah_game__aas_alert_message);
        assertEquals("Read the rules.", message.getText().toString());
        Spanned spanned = (Spanned) message.getText();
        // Clicking the first span must start an activity whose data is the tag's href.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(message);
        assertEquals(Uri.parse("https://rules.example/aas"), shadowOf(app.activity).getNextStartedActivity().getData());
        ((Button) dialog.findViewById(R.id.noah_game__aas_confirm)).performClick();
        assertTrue(confirmed[0]);
        assertFalse(dialog.isShowing());
    }

    private void enter(String sdkUid) throws Exception {
        // The count is taken before login, so the wait ends only when a new aasLeftTime message
        // arrives, not on one left over from an earlier entry.
        int heard = app.count("extendFuncCall {\"methodId\":\"aasLeftTime\"");
        app.login(sdkUid, 1, "r1");
        app.call("{\"methodId\":\"roleEnter\"}");
        AasHarness.waitFor(() -> app.count("extendFuncCall {\"methodId\":\"aasLeftTime\"") > heard);
    }

    private void check(String sdkUid) {
        // The call carries a clientLoginSn and username built from the uid. Its answer comes
        // later, as the host call checkRealnameWithSnCallback.
        app.call("{\"methodId\":\"checkRealnameWithSn\",\"aid\":1,\"hostId\":2,\"clientLoginSn\":\"sn-" + sdkUid
                + "\",\"platform\":\"ad\",\"sdkUid\":\"" + sdkUid + "\",\"roleId\":\"r1\",\"username\":\"" + sdkUid + "@game\"}");
    }

    private int checkCode() throws Exception {
        // Reads result.code from the latest host callback. Callers wait for that callback first,
        // because reading it before it arrives fails.
        return app.hostCall("checkRealnameWithSnCallback").getJSONObject("result").getInt("code");
    }

    private List<JSONObject> received(String path, String sdkUid) {
        List<JSONObject> list = server.received(path);
        // Drops every request whose sdkuid is another account's or is missing, leaving only those
        // of the given uid.
        list.removeIf(r -> !sdkUid.equals(r.optString("sdkuid")));
        return list;
    }

    private static boolean alertShowing(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the newest dialog is checked. It must still be showing, and the text is searched
        // through every TextView under its decor view.
        return dialog != null && dialog.isShowing() && text(dialog.getWindow().getDecorView()).contains(text);
    }

    private static JSONObject lastEvent(String type) {
        List<JSONObject> events = ClientLogAgent.getInst().getEvents();
        // Scans from the newest event backwards and returns the first one of the given type, or
        // null if there is none.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (type.equals(events.get(i).optString("type"))) {
                return events.get(i);
            }
        }
        return null;
    }

    /**
     * Collects text depth-first, each TextView's text followed by a newline; buttons are
     * TextViews, so their labels count too. A layout with a title "A" and a message "B" gives
     * "A\nB\n".
     */
    static String text(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
