/*
 * Describes one file of a job and answers where its bytes go and whether they are already there.
 * Entries come from the "downfile" array or from a downlist file; each starts on mirror -1 and
 * records its tmp path. check reports what makes an entry unusable. The mirror fields, together
 * with ConfigModel3, let a fetch switch hosts, while the tmp and finish tests tell a task whether
 * to resume, restart or skip. The owning BaseModel supplies the client, RAM, decompress and config
 * settings that these answers depend on.
 */
package com.dev.downloader.model;

import android.text.TextUtils;

import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.exception.InvalidParamException;
import com.dev.downloader.utils.HashUtil;
import com.dev.downloader.utils.Untitles;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One file of a job: {"targeturl", "filepath", "size" (bytes to fetch, 0 if unknown), "hash" (its
 * MD5, checked when it is one; any other text, e.g. "NotMD5", checks nothing), "etag" (list type:
 * kept when the server answers 304), "offset" (a part of targeturl that starts there and is size
 * long)}. It is fetched into a tmp file ("*.orbit.tmp") beside filepath, or, when the client uses
 * the tmp dir (downloadsetoptions "usetmpdir"), under &lt;tmp dir&gt;/&lt;client&gt;/.
 */
public class DownFile {
    public static final String TMP_SUFFIX = ".orbit.tmp";
    public static final String MERGED_FOLDER = "OrbitMergedFiles";

    /** The tmp dirs (external cache, app cache), set by DownloadManager.init. */
    public static File extTmpDir;
    public static File intTmpDir;

    public final BaseModel base;
    public String targeturl;
    public String filepath;
    public String tmpfilepath;
    public String hash;
    public String etag;
    /**
     * -1 means the whole of targeturl; 0 or more marks a part that starts at that byte.
     */
    public long offset = -1;
    private long size;
    /**
     * -1 is the URL as given; 0 and up index the host's mirror list in ConfigModel3.
     */
    private short mirrorIndex = -1;
    /**
     * Bit i is set once mirror i has been used; ConfigModel3.changeIndex skips the mirrors marked
     * here.
     */
    public int mirrorBit;
    /** Merge mode: the tmp file that holds the merged range, while this file leads a merge. */
    public File mergedFile;

    private DownFile(BaseModel base) {
        this.base = base;
    }

    /** The files of a job or an append request: its "downfile" array, else its "downlist". */
    public static List<DownFile> newInstances(BaseModel base, JSONObject json) throws InvalidParamException {
        List<DownFile> files = new ArrayList<>();
        JSONArray array = json.optJSONArray("downfile");
        int from = 0;
        // When "downfile" is absent, there are no entries unless a "downlist" is given.
        int to = array == null ? 0 : array.length();
        JSONObject list = json.optJSONObject("downlist");
        // "downfile" wins when both are present. The downlist file is read whole as UTF-8 and must
        // hold a JSON array; any read or parse error becomes an InvalidParamException that names
        // the path.
        if (array == null && list != null) {
            String path = list.optString("filelist");
            try (BufferedSource source = Okio.buffer(Okio.source(new File(path)))) {
                array = new JSONArray(source.readUtf8());
            } catch (Exception e) {
                throw new InvalidParamException("invalid [filelist] in downlist: " + path + ", " + e.getMessage());
            }
            from = Math.max(0, list.optInt("offset", 0));
            // "count" is used as the end index, clamped to the array length. Offset 2 and count 5
            // over ten entries give entries 2, 3 and 4; a missing count gives none.
            to = Math.min(array.length(), list.optInt("count", 0));
        }
        for (int i = from; i < to; i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                throw new InvalidParamException("invalid downfile entry " + i + ": " + array.opt(i));
            }
            // Every entry starts on the URL as given, mirror -1.
            files.add(newInstance(base, item, (short) -1));
        }
        return files;
    }

    public static DownFile newInstance(BaseModel base, JSONObject json, short mirrorIndex) {
        DownFile f = new DownFile(base);
        f.targeturl = json.optString("targeturl");
        f.filepath = json.optString("filepath");
        f.size = json.optLong("size", 0);
        f.hash = json.optString("hash");
        f.etag = json.optString("etag");
        f.offset = json.optLong("offset", -1);
        f.setMirrorIndex(mirrorIndex);
        // Stored once here; tmpFile() itself is worked out afresh on each call from the current
        // tmp dirs and options.
        f.tmpfilepath = f.tmpFile().getPath();
        return f;
    }

    /** An append request's "downlist" must name [offset, count) within the n entries read. */
    public static String checkDlList(BaseModel base, JSONObject json, int n) {
        JSONObject list = json.optJSONObject("downlist");
        if (list == null) {
            return "";
        }
        int count = list.optInt("count", 0);
        int offset = list.optInt("offset", 0);
        // Example: with n = 10, offset 2 and count 12 pass, since 12 - 2 = 10 is not above 10;
        // count 0 or offset -1 fail.
        if (offset < 0) {
            return "invalid [offset] in downlist";
        }
        if (count <= 0 || count - offset > n) {
            return "invalid [count] in downlist";
        }
        return "";
    }

    /** "" when the entry can be downloaded, else what is wrong with it. */
    public String check() {
        // HttpUrl.parse returns null for text that is not an http or https URL.
        if (TextUtils.isEmpty(targeturl) || HttpUrl.parse(targeturl) == null) {
            return "invalid [targeturl]: " + targeturl;
        }
        // Only a RAM-mode job may leave filepath empty.
        if (!base.rammode && TextUtils.isEmpty(filepath)) {
            return "invalid [filepath], [filepath] is required";
        }
        // A part (offset 0 or more) must state how many bytes it spans; a whole file may give 0
        // for unknown.
        if (size < 0 || (offset >= 0 && size <= 0)) {
            return "invalid [size]: " + size;
        }
        return "";
    }

    public long size() {
        return size;
    }

    public boolean isListType() {
        return base.isListType();
    }

    public boolean isPatchType() {
        return DownloadType.patch == base.getType();
    }

    /** Identifies the content: the URL, the part of it and the hash. */
    public String simpleHash() {
        // Entries that differ in URL, part or hash get different values, and so different tmp file
        // names under the tmp dir. The xxHash32 is printed in hex without leading zeros.
        return Integer.toHexString(HashUtil.calculateXxhash32(targeturl + '#' + offset + '#' + size + '#' + hash));
    }

    public short getMirrorIndex() {
        return mirrorIndex;
    }

    /** Mirror -1 is the URL as given; each mirror set is remembered in mirrorBit. */
    public void setMirrorIndex(short index) {
        mirrorIndex = index;
        // Only indexes 0 to 30 are marked in mirrorBit.
        if (index >= 0 && index < 31) {
            mirrorBit |= 1 << index;
        }
    }

    /** targeturl with the host of the current mirror. */
    public String url() {
        ConfigModel3 config = base.config;
        String host = Untitles.simpleGetHostFromUrl(targeturl);
        String mirror = config == null || mirrorIndex < 0 ? host : config.pickHost(host, mirrorIndex);
        HttpUrl url = HttpUrl.parse(targeturl);
        return url == null || mirror.equals(host) ? targeturl : url.newBuilder().host(mirror).build().toString();
    }

    public File tmpFile() {
        // An empty client counts as "default", the same key the options use.
        String client = TextUtils.isEmpty(base.client) ? "default" : base.client;
        File root = extTmpDir != null ? extTmpDir : intTmpDir;
        // The tmp dir is used only when the client turned "usetmpdir" on and at least one dir is
        // set, and the external cache dir is preferred. Otherwise the tmp file sits beside the
        // target, as /a/b.bin.orbit.tmp for /a/b.bin.
        if (GlobalOptions.useTmpDir(client) && root != null) {
            return new File(new File(root, client), simpleHash() + TMP_SUFFIX);
        }
        return new File(filepath + TMP_SUFFIX);
    }

    /** Where a merged range led by this file is kept: OrbitMergedFiles beside the tmp file. */
    public File newMergedFile(String range) {
        // Example: range "0-99" gives OrbitMergedFiles/H_0-99.orbit.tmp in the tmp file's folder,
        // where H is simpleHash().
        return new File(new File(tmpFile().getParentFile(), MERGED_FOLDER), simpleHash() + "_" + range + TMP_SUFFIX);
    }

    /** Drops the merged range, so that this file is fetched on its own. */
    public void resetSingleMergeFile() {
        if (mergedFile != null) {
            // The delete result is not checked; the reference is cleared either way.
            mergedFile.delete();
            mergedFile = null;
        }
    }

    /** The file is at filepath in full: its size (unless it is decompressed) and its MD5 if given. */
    public boolean dlFinished() {
        File file = new File(filepath);
        if (TextUtils.isEmpty(filepath) || !file.isFile()) {
            return false;
        }
        // A decompressed file differs from the bytes fetched, so neither its length nor its MD5 is
        // compared. Size 0 means unknown and skips the length test.
        if (!base.needDecompress() && size > 0 && file.length() != size) {
            return false;
        }
        // Hashing reads the whole file, a full pass over large files.
        return !isMd5(hash) || base.needDecompress() || hash.equalsIgnoreCase(md5Of(file));
    }

    /** Part of the file is in its tmp file. */
    public boolean dlParted() {
        // File.length() is 0 when the tmp file does not exist, so a missing tmp file counts as not
        // started.
        return tmpFileLength() > 0;
    }

    public long fmFileLength() {
        return new File(filepath).length();
    }

    public long tmpFileLength() {
        return tmpFile().length();
    }

    public void tryDeleteTmp() {
        tmpFile().delete();
    }

    public static boolean isMd5(String text) {
        // Must be exactly 32 hex digits in either case; anything else, including null or "", turns
        // the hash check off.
        return text != null && text.matches("[0-9a-fA-F]{32}");
    }

    /** The file's MD5 in 32 hex digits, or "" when it cannot be read. */
    public static String md5Of(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
            // The BigInteger built with sign 1 is positive, and %032x restores the leading zeros
            // that it drops.
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
