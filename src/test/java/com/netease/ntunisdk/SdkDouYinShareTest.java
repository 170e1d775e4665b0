/*
 * Tests the douyinshare plug-in against a DouYinApp object. install() makes the app present,
 * request(kind) returns the next request Bundle of that kind, answer() replies to one, heard lists
 * game callbacks, next() returns the next started Intent, and last(name) returns the latest
 * callback of that name. share() builds a ShareInfo around a small file, and read() resolves the
 * plug-in's content URI to the file's name and size. Properties changed by a test are reset in
 * finally blocks.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.share.Share;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.douyinapi.DouYinApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import standin.ShareIdServer;

@RunWith(RobolectricTestRunner.class)
public class SdkDouYinShareTest {
    private DouYinApp douyin;

    @Before
    public void setUp() throws Exception {
        douyin = new DouYinApp();
    }

    private static SdkBase plugin() {
        // The plug-in is looked up under its channel key in the SDK's instance map.
        return SdkMgr.getInst().getSdkInstMap().get("douyinshare");
    }

    private ShareInfo share(String type, String file) throws Exception {
        File f = new File(douyin.app.getFilesDir(), file);
        // Each file holds its own name as bytes, so its size equals the name's length: "a.png" is
        // 5 bytes, which read reports as "a.png 5".
        Files.write(f.toPath(), file.getBytes(StandardCharsets.UTF_8));
        ShareInfo info = new ShareInfo();
        info.setType(type);
        info.setShareChannel(302);
        info.setText("my title");
        // The test expects "#a#b##c" to become the hashtags a, b and c, with the empty piece
        // between "##" dropped.
        info.setTag("#a#b##c");
        // In the extras the integer k stays an int, while the double f is expected as the string
        // "1.5".
        info.setExtJson("{\"k\":1,\"f\":1.5}");
        if (ShareInfo.TYPE_IMAGE.equals(type)) {
            info.setImage(f.getPath());
        } else {
            info.setVideoUrl(f.getPath());
        }
        return info;
    }

    /** The file behind a content URI, as the DouYin app sees it: "name size". */
    private String read(String uri) {
        try (Cursor c = douyin.app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            // Fails the test when the URI resolves to no row.
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " " + c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
        }
    }

    @Test
    public void anImageShareReachesTheDouYinAppAndItsAnswerTheGame() throws Exception {
        // hasPlatform is false until the app is installed, then true both for "Douyin" and for the
        // channel name.
        assertFalse(plugin().hasPlatform("Douyin"));
        douyin.install();
        assertTrue(plugin().hasPlatform("Douyin"));
        assertTrue(plugin().hasPlatform("douyinshare"));

        SdkMgr.getInst().ntShare(share(ShareInfo.TYPE_IMAGE, "a.png"));
        Bundle request = douyin.request("SHARE");
        String uri = request.getStringArrayList("_douyin_params_image_paths").get(0);
        // The image is passed as a content URI under the plug-in's file-provider authority, not as
        // the raw file path; read proves it resolves to the written file.
        assertTrue(uri, uri.startsWith("content://com.netease.onmyoji.unidouyin.fileprovider/"));
        assertEquals("a.png 5", read(uri));
        assertEquals("my title", request.getString("_douyin_params_title"));
        assertEquals(Arrays.asList("a", "b", "c"), request.getStringArrayList("_douyin_params_hashtags"));
        Bundle extras = request.getBundle("_douyin_params_extras");
        assertEquals(1, extras.getInt("k"));
        assertEquals("1.5", extras.getString("f"));
        assertEquals("aw0000000000000001", request.getString("_douyin_params_client_key"));
        // Without share-id requests, no state is sent.
        assertNull(request.getString("_douyin_params_state"));

        Share.Response resp = new Share.Response();
        // An empty response counts as success and is reported to the game as "shareFinished true".
        douyin.answer(request, resp);
        assertEquals(Arrays.asList("shareFinished true"), douyin.heard);
    }

    @Test
    public void videoAndMiniProgramSharesCarryTheVideoAndTheMiniProgram() throws Exception {
        douyin.install();
        SdkMgr.getInst().ntShare(share(ShareInfo.TYPE_VIDEO, "v.mp4"));
        Bundle video = douyin.request("SHARE");
        assertEquals("v.mp4 5", read(video.getStringArrayList("_douyin_params_video_paths").get(0)));
        // A plain video share carries no mini-program id.
        assertNull(video.getString("_douyin_params_micro_app_id"));

        ShareInfo mini = share(ShareInfo.TYPE_MINI_PROGRAM, "m.mp4");
        mini.setTitle("mini");
        mini.setDesc("a game");
        mini.setLink("page?x=1");
        SdkMgr.getInst().ntShare(mini);
        Bundle request = douyin.request("SHARE");
        assertEquals("m.mp4 5", read(request.getStringArrayList("_douyin_params_video_paths").get(0)));
        assertEquals("tt0000000000000001", request.getString("_douyin_params_micro_app_id"));
        assertEquals("mini", request.getString("_douyin_params_micro_app_title"));
        assertEquals("a game", request.getString("_douyin_params_micro_app_description"));
        assertEquals("page?x=1", request.getString("_douyin_params_micro_app_url"));

        // A video share without the video fails at once.
        mini.setVideoUrl("");
        SdkMgr.getInst().ntShare(mini);
        // Earlier shares that were never answered posted nothing, so heard holds only this
        // failure, and no request reaches the app.
        assertEquals(Arrays.asList("shareFinished false"), douyin.heard);
        assertNull(douyin.next());
    }

    @Test
    public void withoutTheAppTheShareFailsAndTheStoreIsOffered() throws Exception {
        // The uninstall dialog is enabled only for this share and switched off again in finally.
        SdkMgr.getInst().setPropStr("NGSHARE_SHOW_UNINSTALL_DIALOG", "1");
        try {
            SdkMgr.getInst().ntShare(share(ShareInfo.TYPE_IMAGE, "a.png"));
        } finally {
            SdkMgr.getInst().setPropStr("NGSHARE_SHOW_UNINSTALL_DIALOG", "0");
        }
        assertEquals(Arrays.asList("shareFinished false"), douyin.heard);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("未安装抖音", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        // The dialog's positive button opens the store page for the app's package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = douyin.next();
        assertEquals(Uri.parse("market://details?id=com.ss.android.ugc.aweme"), store.getData());
    }

    @Test
    public void theShareIdComesFromTheServerAfterTheAuthAndBackWithTheResult() throws Exception {
        douyin.install();
        // Port 0 lets the server pick a free port; getUrl reports the one chosen.
        ShareIdServer server = new ShareIdServer(0);
        SdkMgr.getInst().setPropStr("DOUYIN_SHARE_ID_URL", server.getUrl());
        SdkMgr.getInst().setPropStr("IS_REQUEST_SHARE_ID", "1");
        try {
            ShareInfo info = share(ShareInfo.TYPE_IMAGE, "a.png");
            SdkMgr.getInst().ntShare(info);
            // With share-id requests on, the share first asks for authorisation with scope
            // user_info. The SHARE request goes out only after that is answered.
            Bundle auth = douyin.request("AUTHORIZE");
            assertEquals("user_info", auth.getString("_douyin_params_scope"));
            Authorization.Response authResp = new Authorization.Response();
            authResp.authCode = "ac1";
            douyin.answer(auth, authResp);
            assertEquals("ac1", douyin.last("authorize").getString("authCode"));

            Bundle request = douyin.request("SHARE");
            String shareId = request.getString("_douyin_params_state");
            // The share id sent as state is the key under which the server recorded the auth code
            // and the order's ext JSON.
            assertEquals("ac1", server.request(shareId).getString("auth_code"));
            assertEquals(info.getExtJson(), server.request(shareId).getString("ext"));
            Share.Response resp = new Share.Response();
            resp.errorCode = -2;
            resp.errorMsg = "cancelled";
            douyin.answer(request, resp);
            // The cancel response travels back with the share id, the shared file and the app's
            // error code and message, and the game hears a failed share.
            JSONObject finished = douyin.last("onShareFinished");
            assertEquals(shareId, finished.getJSONObject("result").getString("shareId"));
            assertEquals("a.png", new File(finished.getJSONObject("result").getJSONObject("shareInfo").getString("image")).getName());
            assertEquals(-2, finished.getInt("errorCode"));
            assertEquals("cancelled", finished.getString("errorMsg"));
            assertEquals("shareFinished false", douyin.heard.get(douyin.heard.size() - 1));

            // Without the auth the server is asked at once; when it cannot be reached the share goes on without an id.
            SdkMgr.getInst().setPropStr("IGNORE_DOUYIN_AUTH", "1");
            SdkMgr.getInst().ntShare(share(ShareInfo.TYPE_VIDEO, "v.mp4"));
            shareId = douyin.request("SHARE").getString("_douyin_params_state");
            assertFalse(server.request(shareId).has("auth_code"));
            // Once the server is stopped, the share still goes out, only without a state.
            server.stop();
            SdkMgr.getInst().ntShare(share(ShareInfo.TYPE_VIDEO, "v.mp4"));
            assertNull(douyin.request("SHARE").getString("_douyin_params_state"));
        } finally {
            // Stopping again and clearing both properties keeps the server and the share-id mode
            // from reaching other tests.
            server.stop();
            SdkMgr.getInst().setPropStr("IS_REQUEST_SHARE_ID", "");
            SdkMgr.getInst().setPropStr("IGNORE_DOUYIN_AUTH", "");
        }
    }

    @Test
    public void authorizeAsksTheDouYinAppForTheGamesScope() throws Exception {
        douyin.install();
        // Without a scope, authorise asks for user_info; a given scope string is passed through
        // unchanged.
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"douyinshare\",\"methodId\":\"authorize\"}");
        assertEquals("user_info", douyin.request("AUTHORIZE").getString("_douyin_params_scope"));
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"douyinshare\",\"methodId\":\"authorize\",\"scope\":\"user_info,video.list\"}");
        assertEquals("user_info,video.list", douyin.request("AUTHORIZE").getString("_douyin_params_scope"));
    }
}
