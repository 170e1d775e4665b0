/*
 * Loads images by URL, either from a per-URL file in the app's cache folder or over HTTP, then
 * decodes them with power-of-two downsampling toward a requested size. Each URL maps to one file
 * named by the hex of its digest, so a network fetch with keep set writes the file that a later
 * device-only read finds. Any failed I/O step is logged and becomes a null result.
 */
package com.netease.mpay.storage.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.netease.mpay.Logger2;
import com.netease.mpay.widget.ByteStringConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Images by url: on the device (the cache folder mpay_images) or fetched from the network.
 */
public class ImageStore {
    /**
     * The cache folder is created only when a fetched image is kept.
     */
    private final File dir;

    public ImageStore(Context context) {
        dir = new File(context.getCacheDir(), "mpay_images");
    }

    /**
     * The image scaled down to about width x height. fromNetwork false reads the device copy only;
     * true fetches it, keeping a device copy when keep is set. Null when there is none.
     */
    public Bitmap loadBitmap(String url, int width, int height, boolean keep, boolean fromNetwork) {
        // The file name is the hex digest of the URL's bytes in the platform's default charset, so
        // the same URL always maps to the same file.
        File file = new File(dir, ByteStringConverter.toHexString(ByteStringConverter.digest(url.getBytes())));
        try {
            byte[] data;
            if (!fromNetwork) {
                // Device-only mode never touches the network; without the file the result is null.
                if (!file.isFile()) {
                    return null;
                }
                data = read(new FileInputStream(file));
            } else {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // 10 s to connect and 15 s per read; a timeout arrives as an IOException and so
                // gives null.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                // Any status other than 200 gives null without reading the body.
                if (conn.getResponseCode() != 200) {
                    conn.disconnect();
                    return null;
                }
                data = read(conn.getInputStream());
                // Keeping needs the folder, either already there or created by mkdirs; if neither,
                // the image is still returned, just not stored.
                if (keep && (dir.isDirectory() || dir.mkdirs())) {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                }
            }
            // decode can still return null when BitmapFactory cannot read the bytes as an image.
            return decode(data, width, height);
        } catch (IOException e) {
            Logger2.logException(e);
            return null;
        }
    }

    private static Bitmap decode(byte[] data, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        int sample = 1;
        // Halves while both halved sides stay at or above the target. For example, a 1000x800
        // image with a 200x200 target goes to sample 2 (500x400), then to 4 (250x200), and stops
        // there because 1000/8 = 125 < 200, so it decodes at 250x200. A target of 0 or less, or
        // bounds that failed to decode, keeps sample 1.
        while (width > 0 && height > 0 && opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        // A fresh Options clears inJustDecodeBounds, so this second pass decodes the pixels.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns no more bytes; the finally block closes the
            // stream on success and on failure.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
