/*
 * Downloads, caches and prepares a background picture, and exposes its local path or a drawable
 * for it. loadBgImage picks a source from the static URLs or an SDK property. A remote source goes
 * through downloadBgImage, which sends a conditional request using the ETag saved by
 * writeETagCache and read by getCachedETag, then calls compressBgImage to write a copy fitted to
 * the screen. The chosen file is kept in the shared static dynamicBgPath, which getBgPicturePath
 * and getDynamicBackgroundDrawable read, so loadBgImage must run first for them to return the
 * dynamic picture.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixErrorLogger;
import com.netease.ntunisdk.unifix_hotfix_library.util.FileProcessingUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixDataFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public class DynamicBgImageUtil {

    /**
     * Keys, file names and suffixes shared by the download, cleanup and compression steps; the
     * suffix marks the screen-fitted copy stored next to each downloaded picture.
     */
    public static final String LOG_TAG = "DynamicBgImageUtil";
    public static final String PICTURE_PROP_KEY = "UNIFIX_BACKGROUND_PICTURE";
    public static final String ADAPTATION_SUFFIX = "_adaptation";
    public static final String ETAG_CACHE_FILE = "cached_etag.info";
    public static final String URL_TAG_KEY = "url_tag";
    public static final String ETAG_KEY = "etag";

    /**
     * Set only by loadBgImage, and only on success; a failed load leaves the previous value in
     * place, and null means no picture has been chosen yet.
     */
    public static String dynamicBgPath;
    /**
     * Read by loadBgImage as the second URL choice, after soBgUrl.
     */
    public static String bgUrl;
    /**
     * Read by loadBgImage only when the integer property is_so_fix_flag equals 1; otherwise it is
     * ignored.
     */
    public static String soBgUrl;

    public static String getSoBgUrl() {
        return soBgUrl;
    }

    public static void setSoBgUrl(String url) {
        soBgUrl = url;
    }

    public static String getBgUrl() {
        return bgUrl;
    }

    public static void setBgUrl(String url) {
        bgUrl = url;
    }

    /**
     * Returns the loaded picture's absolute path, or a fixed relative file name when nothing has
     * been loaded.
     */
    public static String getBgPicturePath() {
        if (TextUtils.isEmpty(dynamicBgPath)) {
            return "unifix_background_picture" + ".png";
        } else {
            UniFixLog.debug(LOG_TAG, "getDynamicBackgroundPicture -> use: " + dynamicBgPath);
            return dynamicBgPath;
        }
    }

    /**
     * Resolves a URL in priority order (soBgUrl when the flag is 1, then bgUrl, then the SDK
     * property) and stores the resulting file path in dynamicBgPath. All exceptions are caught and
     * logged, so callers never see a failure.
     */
    public static void loadBgImage(Context ctx) {
        try {
            String url = null;
            if (ShareFunc.getPropInt("is_so_fix_flag", -1) == 1){
                url = getSoBgUrl();
            }

            // An empty result at any step falls through to the next source; if all three are
            // empty, nothing changes.
            if (TextUtils.isEmpty(url)) {
                url = getBgUrl();
            }

            if (TextUtils.isEmpty(url)) {
                url = SdkMgr.getInst().getPropStr(PICTURE_PROP_KEY, "");
            }

            UniFixLog.debug(LOG_TAG, "loadBgImage -> dynamicBgImage: " + url);

            if (!TextUtils.isEmpty(url)) {
                // The case-insensitive prefix check covers both http and https URLs; any other
                // value is treated as a local file path.
                if (url.toLowerCase(Locale.ROOT).startsWith("http")) {
                    String newPicPath = downloadBgImage(ctx, url);
                    UniFixLog.debug(LOG_TAG, "loadBgImage -> downloadBgImage: " + newPicPath);
                    if (!TextUtils.isEmpty(newPicPath)) {
                        File newPictureFile = new File(newPicPath);
                        try {
                            File parentDir = newPictureFile.getParentFile();
                            if (null != parentDir) {
                                // Removes every other file in the download directory so that only
                                // the current picture stays cached. For example, if the new path
                                // ends in "abc_adaptation", then "abc", "abc_adaptation" and the
                                // ETag file are kept, and older pictures are deleted.
                                File[] files = parentDir.listFiles();
                                if (null != files) {
                                    String newPictureName = newPictureFile.getName();
                                    for (File eachFile : files) {
                                        String eachFileName = eachFile.getName();
                                        if (!ETAG_CACHE_FILE.equals(eachFileName)
                                                && !newPictureName.equals(eachFileName)
                                                && !newPictureName.equals(eachFileName + ADAPTATION_SUFFIX)) {
                                            boolean result = eachFile.delete();
                                            UniFixLog.debug(LOG_TAG, "loadBgImage -> delete " + eachFile.getName()
                                                    + (result ? " success" : " failed"));
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            UniFixLog.error(LOG_TAG, "loadBgImage -> failed to delete useless files, error: " + e);
                        }
                        // Set only after cleanup. A failed deletion is logged but does not stop
                        // the new path from being used.
                        dynamicBgPath = newPictureFile.getAbsolutePath();
                    }
                } else {
                    // A local path is accepted only if the file exists; otherwise dynamicBgPath
                    // keeps its old value.
                    File file = new File(url);
                    if (file.exists()) {
                        dynamicBgPath = url;
                    }
                }
            }
        } catch (Exception e) {
            if (UniFixLog.enabled) {
                e.printStackTrace();
            }
            UniFixLog.error(LOG_TAG, "e: " + e);
        }
    }

    /**
     * Returns the path of the screen-fitted copy when possible, the raw downloaded file if fitting
     * fails, or "" on an empty URL, a directory error, a network error or any response code other
     * than 200 or 304.
     */
    public static String downloadBgImage(Context ctx, String urlStr) {
        String pictureFilePath = "";
        try {
            UniFixLog.debug(LOG_TAG, "downloadBgImage -> urlStr: " + urlStr);

            if (TextUtils.isEmpty(urlStr)) {
                return pictureFilePath;
            }

            // The file name is the hex MD5 of the URL, so the same URL always maps to the same
            // cached file and a new URL gets a new one.
            String name = md5Of(urlStr);
            UniFixLog.debug(LOG_TAG, "downloadBgImage -> file name: " + name);

            File storeDirectory = new File(ctx.getFilesDir(), "unifix_background_picture");
            boolean isDownloadDirAvailable = storeDirectory.exists();
            if (!isDownloadDirAvailable) {
                isDownloadDirAvailable = storeDirectory.mkdirs();
                if (!isDownloadDirAvailable) {
                    UniFixLog.error(LOG_TAG, "downloadBgImage -> failed to mkdirs");
                    return pictureFilePath;
                }
            }

            File pictureFile = new File(storeDirectory, name);
            File adaptationPictureFile = new File(storeDirectory, name + ADAPTATION_SUFFIX);
            UniFixLog.debug(LOG_TAG, "downloadBgImage -> to download");
            long t1 = System.currentTimeMillis();
            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                String cachedTag = "";
                // An ETag is sent only if the picture file is already present. Without the file, a
                // 304 reply would point at nothing.
                if (pictureFile.exists()) {
                    cachedTag = getCachedETag(storeDirectory, name);
                }
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // The conditional header lets the server answer 304 when the cached copy is still
                // current, which skips the body download.
                if (!TextUtils.isEmpty(cachedTag)) { conn.setRequestProperty("If-None-Match", cachedTag); }
                conn.connect();
                int responseCode = conn.getResponseCode();
                UniFixLog.debug(LOG_TAG, "downloadBgImage -> responseCode: " + responseCode);
                // On 200, both the old picture and its fitted copy are deleted first, so
                // compressBgImage always runs again on the new bytes.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (pictureFile.exists()) {
                        pictureFile.delete();
                    }
                    if (adaptationPictureFile.exists()) {
                        adaptationPictureFile.delete();
                    }
                    // The header is read before streaming the body. It is saved only after the
                    // file is fully written, so the cache never matches a partial file.
                    String eTag = conn.getHeaderField("ETag");
                    UniFixLog.debug(LOG_TAG, "downloadBgImage -> eTag: " + eTag);
                    byte[] bytes = new byte[8192];
                    int len;
                    is = conn.getInputStream();
                    try (OutputStream fos = new FileOutputStream(pictureFile)) {
                        while ((len = is.read(bytes)) > 0) {
                            fos.write(bytes, 0, len);
                        }
                        fos.flush();
                        pictureFilePath = pictureFile.getAbsolutePath();
                        if (!TextUtils.isEmpty(eTag)) {
                            writeETagCache(storeDirectory, name, eTag);
                        }
                    }
                } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // On 304 the existing file is reused as is, and the fitted copy from an
                    // earlier run, if present, is picked up below.
                    pictureFilePath = pictureFile.getAbsolutePath();
                }

                // An existing fitted copy is preferred. Otherwise one is made, and if that fails
                // any partly written copy is removed and the raw file path is returned.
                if (!TextUtils.isEmpty(pictureFilePath)) {
                    if (adaptationPictureFile.exists()) {
                        pictureFilePath = adaptationPictureFile.getAbsolutePath();
                    } else {
                        String compressedStr = compressBgImage(ctx, pictureFilePath);
                        if (!TextUtils.isEmpty(compressedStr)) {
                            pictureFilePath = compressedStr;
                        } else if (adaptationPictureFile.exists()) {
                            adaptationPictureFile.delete();
                        }
                    }
                }

                UniFixLog.debug(LOG_TAG, "downloadBgImage -> pictureFilePath: " + pictureFilePath);
                long t2 = System.currentTimeMillis();
                UniFixLog.debug(LOG_TAG, "downloadBgImage -> download success, time cost: " + (t2 - t1));
            } catch (Exception e) {
                if (UniFixLog.enabled) {
                    e.printStackTrace();
                }
                UniFixLog.error(LOG_TAG, "e: " + e);
                // Network and I/O errors return "" rather than a partial path; the finally block
                // still closes the stream and disconnects.
                return "";
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (Throwable ignore) {

                    }
                }
                if (null != conn) {
                    try {
                        conn.disconnect();
                    } catch (Throwable ignore) {

                    }
                }
            }
        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
            UniFixErrorLogger.logError("downloadBgImage -> t: ", t, LOG_TAG);
            return "";
        }
        return pictureFilePath;
    }

    /**
     * Returns the stored ETag only when the file's url_tag equals the given name. A missing file,
     * empty content, a mismatch, a missing key or a parse error all yield "".
     */
    public static String getCachedETag(File storeDirectory, String tag) {
        String cacheETag = "";
        try {
            File cacheETagFile = new File(storeDirectory, ETAG_CACHE_FILE);
            if (cacheETagFile.exists()) {
                String pictureCacheETagInfoStr = UniFixDataFiles.readFileString(cacheETagFile.getAbsolutePath());
                if (!TextUtils.isEmpty(pictureCacheETagInfoStr)) {
                    JSONObject pictureCacheETagInfoJson = new JSONObject(pictureCacheETagInfoStr);
                    String cacheTag = pictureCacheETagInfoJson.optString(URL_TAG_KEY);
                    if (cacheTag.equals(tag)) {
                        cacheETag = pictureCacheETagInfoJson.optString(ETAG_KEY);
                        UniFixLog.debug(LOG_TAG, "getCachedETag -> eTag: " + cacheETag);
                    }
                }
            }
        } catch (Throwable t) {
            UniFixErrorLogger.logError("getCachedETag -> e: ", t, LOG_TAG);
        }
        return cacheETag;
    }

    /**
     * Builds a JSON object holding just this name and ETag pair and writes it to the directory's
     * ETag file. Errors are logged, never thrown.
     */
    public static void writeETagCache(File storeDirectory, String tag, String eTag) {
        try {
            UniFixLog.debug(LOG_TAG, "writeETagCache");
            File cacheETagFile = new File(storeDirectory, ETAG_CACHE_FILE);
            JSONObject pictureCacheETagInfoJson = new JSONObject();
            pictureCacheETagInfoJson.put(URL_TAG_KEY, tag);
            pictureCacheETagInfoJson.put(ETAG_KEY, eTag);
            String pictureCacheETagInfoStr = pictureCacheETagInfoJson.toString();
            UniFixDataFiles.writeFileString(cacheETagFile.getAbsolutePath(), pictureCacheETagInfoStr);
        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
            UniFixErrorLogger.logError("writeETagCache -> e: ", t, LOG_TAG);
        }
    }

    /**
     * Returns null until loadBgImage has set a path, and also returns null if building the
     * drawable throws.
     */
    public static BitmapDrawable getDynamicBackgroundDrawable(Context ctx) {
        try {
            if (dynamicBgPath == null) {
                return null;
            }

            return new BitmapDrawable(ctx.getResources(), dynamicBgPath);
        } catch (Exception e) {
            if (UniFixLog.enabled) {
                e.printStackTrace();
            }
            UniFixLog.error(LOG_TAG, "e: " + e);
        }

        return null;
    }

    /**
     * Returns "" for null input, or if the digest cannot be created. The string is encoded with
     * the platform default charset before hashing.
     */
    public static String md5Of(String text) {
        if (null == text) {
            return "";
        }
        String md5_text = "";
        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(text.getBytes());
            byte[] result = mDigest.digest();
            md5_text = bytesToHex(result);
        } catch (Exception e) {
            if (UniFixLog.enabled) {
                e.printStackTrace();
            }
            UniFixLog.error(LOG_TAG, "e: " + e);
        }

        return md5_text;
    }

    /**
     * Produces two lower-case hex digits per byte, so a 16-byte digest becomes 32 characters.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns a negative byte into its unsigned value: byte -1 gives "ff",
            // and byte 10 gives "a", which the padding below turns into "0a".
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    // Returns the largest power of two that still leaves both dimensions above the maximum.
    public static int calculateInSampleSize(
            float w, float h, float maxW, float maxH) {
        // Example: a 4000x3000 image with a 1000x1000 maximum checks 1 (4000, 3000) and 2 (2000,
        // 1500), then stops at 4 because 1000 is not above 1000, so it returns 2. If only one
        // dimension exceeds its maximum, it returns 1.
        int inSampleSize = 1;
        if (w > maxW || h > maxH) {
            int next = 1;
            while (w / next > maxW && h / next > maxH) {
                inSampleSize = next;
                next *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Writes a copy scaled to the screen size next to the source file, with the adaptation suffix,
     * and returns its path, or "" on any failure.
     */
    public static String compressBgImage(Context ctx, String picturePath) {
        try (InputStream in = new FileInputStream(picturePath)) {
            // A second stream is opened because the bounds-only decode below consumes the first
            // one.
            try (InputStream compressIn = new FileInputStream(picturePath)) {
                DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
                int w = metrics.widthPixels;
                int h = metrics.heightPixels;
                UniFixLog.debug(LOG_TAG, "compress -> showWidth: " + w);
                UniFixLog.debug(LOG_TAG, "compress -> showHeight: " + h);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, only the width and height are read and no pixels
                // are allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                int oriW = options.outWidth;
                int oriH = options.outHeight;
                UniFixLog.debug(LOG_TAG, "compress -> oriWidth: " + oriW);
                UniFixLog.debug(LOG_TAG, "compress -> oriHeight: " + oriH);
                int inSampleSize = calculateInSampleSize(oriW, oriH, w, h);
                UniFixLog.debug(LOG_TAG, "compress -> inSampleSize: " + inSampleSize);
                File pictureFile = new File(picturePath);
                File adaptationPictureFile = new File(pictureFile.getParentFile(), pictureFile.getName() + ADAPTATION_SUFFIX);
                // The zoom is how much larger the subsampled image still is than the screen,
                // taking the smaller of the two axes. Example: a 3240x7020 image on a 1080x2340
                // screen gets inSampleSize 2, giving 1620x3510, and a zoom of min(1.5, 1.5) = 1.5.
                float zoom = Math.min((float) oriW / (float) inSampleSize / (float) w, (float) oriH / (float) inSampleSize / (float) h);
                UniFixLog.debug(LOG_TAG, "compress -> scale: " + zoom);
                // An image that needs no subsampling and is less than 1.2 times the screen size is
                // copied unchanged rather than re-encoded.
                if (!(inSampleSize == 1 && zoom < 1.2f)) {
                    // The ratio of target density to inDensity makes the decoder scale by 1/zoom.
                    // In the example, 10000/15000 scales 1620x3510 down to 1080x2340.
                    int inDensity = (int) (zoom * 10000);
                    UniFixLog.debug(LOG_TAG, "compress -> inDensity: " + inDensity);
                    boolean compressed = false;
                    options.inJustDecodeBounds = false;
                    options.inScaled = true;
                    options.inTargetDensity = 10 * 1000;
                    options.inDensity = inDensity;
                    options.inSampleSize = inSampleSize;
                    Bitmap bitmap = BitmapFactory.decodeStream(compressIn, null, options);
                    if (null != bitmap) {
                        int compressedWidth = bitmap.getWidth();
                        int compressedHeight = bitmap.getHeight();
                        UniFixLog.debug(LOG_TAG, "compress -> compressedWidth: " + compressedWidth);
                        UniFixLog.debug(LOG_TAG, "compress -> compressedHeight: " + compressedHeight);
                        // The output format is chosen by checking the source bytes, so a picture
                        // that passes isJpeg is written as JPEG, and any other picture as PNG.
                        boolean isJpeg = isJpeg(pictureFile);
                        try (FileOutputStream fos = new FileOutputStream(adaptationPictureFile)) {
                            if (isJpeg) {
                                compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            } else {
                                compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            }
                        } catch (Throwable t) {
                            if (UniFixLog.enabled) {
                                t.printStackTrace();
                            }
                            UniFixLog.error(LOG_TAG, "compress -> t: " + t);
                        }
                    }
                    if (compressed) {
                        return adaptationPictureFile.getAbsolutePath();
                    }
                } else {
                    UniFixLog.debug(LOG_TAG, "compress -> no need to compress");
                    // The copy is still made so that downloadBgImage finds a fitted file on later
                    // 304 replies and does not re-check the size.
                    boolean copySuccess = FileProcessingUtils.copyFile(pictureFile, adaptationPictureFile);
                    if (copySuccess) {
                        return adaptationPictureFile.getAbsolutePath();
                    }
                }
            }
        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
            UniFixErrorLogger.logError("compress -> t: ", t, LOG_TAG);
        }

        // Reached when decoding returns null, compression or copying fails, or an exception is
        // caught.
        return "";
    }

    /**
     * Compared against the file's first two bytes by isJpeg.
     */
    public static final byte[] JPEG_HEADER = {(byte) 0xFF, (byte) 0xD8};

    public static final byte[] JPEG_FOOTER = {(byte) 0xFF, (byte) 0xD9};

    /**
     * Returns true only if the first two bytes match JPEG_HEADER and the last two match
     * JPEG_FOOTER. A short file or any read error returns false.
     */
    public static boolean isJpeg(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            // The length is taken before reading. After the two header bytes, skipping length
            // minus four places the stream at the final two bytes, so a 100-byte file reads bytes
            // 98 and 99.
            int fileLength = fis.available();
            byte[] header = new byte[JPEG_HEADER.length];
            if (fis.read(header) != header.length) {
                return false;
            }

            for (int i = 0; i < JPEG_HEADER.length; i++) {
                if (header[i] != JPEG_HEADER[i]) {
                    return false;
                }
            }

            fis.skip(fileLength - JPEG_FOOTER.length - JPEG_HEADER.length);
            byte[] footer = new byte[JPEG_FOOTER.length];
            if (fis.read(footer) != footer.length) {
                return false;
            }

            for (int i = 0; i < JPEG_FOOTER.length; i++) {

                if (footer[i] != JPEG_FOOTER[i]) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

}
