/*
 * Checks that ImageLoader fetches an image over HTTP from a local MpayServer into an ImageView. It
 * also checks that the same URL and size are served from BitmapCache once the server is gone, and
 * that an unusable URL falls back to the error resource.
 */
package com.netease.mpay.widget.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.netease.mpay.R;
import com.netease.mpay.standin.MpayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private static void waitFor(ImageView view) throws InterruptedException {
        // Tries up to 1000 times, 20 ms apart (about 20 s), until the view holds a BitmapDrawable,
        // idling the main looper each round so a posted result can be applied. On timeout it
        // returns silently and leaves the failure to the caller's assertion.
        for (int i = 0; i < 1000 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loadsFromTheNetworkThenFromMemory() throws Exception {
        MpayServer server = new MpayServer(null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String url = server.address() + "/api/qrcode/image?uuid=abc";
        ImageView first = new ImageView(activity);
        new ImageLoader(url, 84, 84).display(activity, "g1", first);
        waitFor(first);
        assertTrue(first.getDrawable() instanceof BitmapDrawable);
        // The cache key is the URL followed by #width#height#1, so an 84 by 84 request is stored
        // under url#84#84#1.
        assertNotNull(BitmapCache.getInstance().get(url + "#84#84#1"));

        // With the server stopped, the second display can only succeed from memory. A single idle
        // with no waiting shows it needs no network round trip.
        server.stop();
        ImageView second = new ImageView(activity);
        new ImageLoader(url, 84, 84).display(activity, "g1", second);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.getDrawable() instanceof BitmapDrawable);

        ImageView bad = new ImageView(activity);
        // The error drawable must already be in place with no idle, because the assertion right
        // after reads it.
        new ImageLoader("not a url", 84, 84).setErrorRes(R.color.netease_mpay__font_h22).display(activity, "g1", bad);
        assertEquals(activity.getResources().getColor(R.color.netease_mpay__font_h22), ((ColorDrawable) bad.getDrawable()).getColor());
    }
}
