/*
 * Checks how DynamicBgImageUtil picks and stores the background picture, inside a Robolectric host
 * and against a local FileServer. The first test points bgUrl at a served PNG and loads it. The
 * picture must be stored under the MD5 of its URL plus "_adaptation", and a second load must send
 * only a conditional request. Setting the so-fix flag with soBgUrl must then leave only the new
 * picture's files in that directory. The second test sets no URL and falls back to the path in
 * UNIFIX_BACKGROUND_PICTURE. The utility's static fields carry the state between loads, and the
 * host is stopped after each test.
 */
package com.netease.ntunisdk.unifix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.server.FileServer;
import com.netease.ntunisdk.unifix.Share.ShareFunc;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DynamicBgImageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final UnifixHost host = new UnifixHost();
    private final Context ctx = host.activity;

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Reads the bundled picture asset in one read, sized by available(). The assert on the count
     * read makes the test fail if that read fell short, instead of comparing a truncated array
     * later.
     */
    private byte[] picture() throws Exception {
        try (InputStream in = ctx.getAssets().open("unifix_background_picture.png")) {
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    /** The update's background address is fetched once, then revalidated by its ETag. */
    @Test
    public void theUpdatesBackgroundIsDownloadedAndRevalidated() throws Exception {
        File www = tmp.newFolder();
        byte[] png = picture();
        Files.write(new File(www, "bg.png").toPath(), png);
        Files.write(new File(www, "bg2.png").toPath(), png);
        // Port 0 lets the server take any free port, so every address below must come from
        // server.url rather than be written out.
        FileServer server = new FileServer(www, 0);
        try {
            DynamicBgImageUtil.bgUrl = server.url("bg.png");
            DynamicBgImageUtil.loadBgImage(ctx);
            // The expected file name is hashed from the same server.url string that was assigned
            // to bgUrl, so the two agree only while the URL is built the same way each time.
            String name = DynamicBgImageUtil.md5Of(server.url("bg.png"));
            File shown = new File(DynamicBgImageUtil.getBgPicturePath());
            assertEquals(name + "_adaptation", shown.getName());
            assertArrayEquals(png, Files.readAllBytes(shown.toPath()));
            assertNotNull(DynamicBgImageUtil.getDynamicBackgroundDrawable(ctx));

            DynamicBgImageUtil.loadBgImage(ctx);
            // The path is unchanged, and the log shows the second request got 304, so the cached
            // file was kept rather than downloaded again.
            assertEquals(shown.getPath(), DynamicBgImageUtil.getBgPicturePath());
            assertEquals("[GET /bg.png 200, GET /bg.png 304]", server.log().toString());

            // a .so update's own background comes first; the old pictures make room for it
            ShareFunc.setPropInt("is_so_fix_flag", 1);
            DynamicBgImageUtil.soBgUrl = server.url("bg2.png");
            DynamicBgImageUtil.loadBgImage(ctx);
            String name2 = DynamicBgImageUtil.md5Of(server.url("bg2.png"));
            // Both sides are sorted through TreeSet so the directory's listing order does not
            // matter. Only the ETag record and the second picture with its adapted copy may
            // remain, which proves the bg.png files were removed.
            assertEquals(new TreeSet<>(Arrays.asList("cached_etag.info", name2, name2 + "_adaptation")).toString(),
                    new TreeSet<>(Arrays.asList(shown.getParentFile().list())).toString());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop();
        }
    }

    /** Without an address the game's own picture file is used; a missing one changes nothing. */
    @Test
    public void theGamesPictureFileIsUsedWhenItExists() throws Exception {
        // Before any load there is no drawable, and the path is the bundled asset's name.
        assertNull(DynamicBgImageUtil.getDynamicBackgroundDrawable(ctx));
        assertEquals("unifix_background_picture.png", DynamicBgImageUtil.getBgPicturePath());
        File own = tmp.newFile("own.png");
        Files.write(own.toPath(), picture());
        SdkMgr.getInst().setPropStr("UNIFIX_BACKGROUND_PICTURE", own.getPath());
        DynamicBgImageUtil.loadBgImage(ctx);
        assertEquals(own.getPath(), DynamicBgImageUtil.getBgPicturePath());
        assertNotNull(DynamicBgImageUtil.getDynamicBackgroundDrawable(ctx));

        // A path to a file that does not exist must leave the earlier picture in place rather than
        // clear it.
        SdkMgr.getInst().setPropStr("UNIFIX_BACKGROUND_PICTURE", tmp.getRoot() + "/gone.png");
        DynamicBgImageUtil.loadBgImage(ctx);
        assertEquals(own.getPath(), DynamicBgImageUtil.getBgPicturePath());
    }
}
