/*
 * GroupTask drives each item. startHead probes the URL on the shared executor, and startTask hands
 * the item to DownloadClient, whose worker calls run(). run goes through fetch, onDealBeforeFinish
 * and onFinish; on any throw it goes to fail, which either schedules restartWithState on another
 * attempt or calls onError. Every path ends in end or endCanceled. These two pass the ended flag
 * only once and tell the callback and the group. cancel and the worker thread coordinate through
 * state and running under this object's lock, so exactly one of them ends a canceled item.
 */
package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.callback.HeadDoneCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.HttpCodeConst;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.constant.Via;
import com.dev.downloader.exception.JvmOOMException;
import com.dev.downloader.exception.TaskAlreadyExistException;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.OngoingTaskHub;
import com.dev.downloader.model.RamLimitCount;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.plugin.XyVodPlugin;
import com.dev.downloader.thread.CommonThreads;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.ErrorStateUtil;
import com.dev.downloader.utils.JvmRetryUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.Untitles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * One file of a job: a head request, then the download of its bytes (or of its part of the URL)
 * into its tmp file, resumed from what the tmp file already holds, then the size and MD5 check,
 * the zlib decompression if asked, and the move to filepath. RAM-mode items keep the bytes in
 * bytes instead. A failed item is retried twice (on another mirror when there is one), unless the
 * server refused it (4xx); no network ends the whole job, and so does a full disk.
 */
public class ItemTask implements Runnable {
    private static final String TAG = "ItemTask";
    /**
     * retries starts at 0 and is checked before it is incremented, so an item gets at most three
     * attempts.
     */
    private static final int MAX_RETRY = 2;
    /**
     * Used as the read chunk size, and as the first capacity of the RAM buffer when the size is
     * unknown.
     */
    private static final int BUFFER = 8192;

    public final DownFile downFile;
    /**
     * A weak reference, so the item does not keep its group alive; when the group is gone, fail
     * stops after logging and end skips the group.
     */
    public final Reference<GroupTask> groupRef;
    public MultiRangeState multiRangeState = MultiRangeState.None;
    /** Merge mode, on a Parent: "start-end" of targeturl, end included. */
    public String multiRange;
    public List<ItemTask> multiChildTasks;
    /** Merge mode, on a Child: the Parent whose range holds this file. */
    public ItemTask mergeParent;
    /**
     * Used for the PCDN collector and CDN byte counts; when it is null, markCdnDownloadedSize
     * books nothing.
     */
    public ReportInfo groupReport;
    public GroupTask.StatePlusCallback callback;
    /**
     * Stays null while the outcome is open. Once it is set before a start (for example by a 4xx
     * head answer), startTask fails the item instead of enqueuing it.
     */
    public volatile ErrorState finishState;
    public volatile short httpCode;
    /** -100 waiting, -2 connecting, -1 reading the body, 0 done, 1 failed, 12 canceled. */
    public volatile int state = -100;
    /**
     * Bytes now in the output, including bytes resumed from the tmp file; it is set back to 0 when
     * the server ignores the Range.
     */
    public volatile long bytesRead;
    /**
     * Bytes actually received over the network in this process, summed over all attempts and never
     * reset.
     */
    public volatile long bytesTransfer;
    public volatile long bytesTotal;
    public volatile boolean checkSuc;
    public volatile Via via = Via.Network;
    /** The Range header of the current request. */
    public volatile String range;
    /** RAM mode: the file's bytes. */
    public volatile byte[] bytes;

    /**
     * A StringBuffer, because the head thread, the worker and retry paths may all append to it.
     */
    private final StringBuffer exMsg = new StringBuffer();
    /**
     * Lets end and endCanceled run at most once together, whichever comes first.
     */
    private final AtomicBoolean ended = new AtomicBoolean();
    /**
     * The live request, kept so cancel can abort it; fetch clears it in its finally.
     */
    private volatile Call call;
    /**
     * Guarded by this object's lock; true while a worker is inside runOnce, which tells cancel
     * that the worker will do the canceled ending.
     */
    private boolean running;
    private volatile short retries;
    private volatile boolean notModified;
    /**
     * onDealBeforeFinish stores its IOException here instead of throwing, and runOnce rethrows it
     * so it takes the normal fail path.
     */
    private volatile IOException dealError;
    private RamLimitCount ramLimit;
    /**
     * Bytes taken from ramLimit for the current run; runOnce's finally gives them back and resets
     * this to 0.
     */
    private long ramHeld;

    public ItemTask(DownFile downFile, GroupTask groupTask) {
        this.downFile = downFile;
        groupRef = new WeakReference<>(groupTask);
    }

    public void setCallback(GroupTask.StatePlusCallback callback) {
        this.callback = callback;
    }

    /** The file's size: as found by the requests, else as the job gave it. */
    public long total() {
        // Example: before any response bytesTotal is 0, so a job-given size of 2048 is returned;
        // after a Content-Length of 4096 is found, 4096 is returned.
        return bytesTotal > 0 ? bytesTotal : downFile.size();
    }

    public String exMsg() {
        return exMsg.toString();
    }

    public void appendExMsg(String msg) {
        // Messages are joined with "; ", so appending "a" and then "b" gives "a; b".
        if (exMsg.length() > 0) {
            exMsg.append("; ");
        }
        exMsg.append(msg);
    }

    /** Asks the server for the file's headers; a 4xx answer fails the item before it starts. */
    public void startHead(final HeadDoneCallback done) {
        // An item that is already done, canceled or decided is not probed, but done.onDone() is
        // still called so the caller's wait completes.
        if (12 == state || 0 == state || finishState != null) {
            done.onDone();
            return;
        }
        CommonThreads.getInstance().getExecutor().execute(() -> {
            try {
                Request request = newRequest(downFile.url()).head().build();
                try (Response response = DownloadClient.getClient(downFile.base).newCall(request).execute()) {
                    // Every 4xx, 416 included, marks the item failed before it starts; other
                    // answers and network errors only log, and the download still runs.
                    if (response.code() >= 400 && response.code() < 500) {
                        httpCode = (short) response.code();
                        finishState = ErrorState.LinkError;
                        appendExMsg("http " + response.code() + " " + downFile.url());
                    } else if (response.isSuccessful() && downFile.size() <= 0 && bytesTotal <= 0) {
                        String length = response.header("Content-Length");
                        // The length is taken only when neither the job nor an earlier answer gave
                        // a size; a Content-Length that is not a number throws, and the catch logs
                        // it.
                        bytesTotal = length == null ? 0 : Long.parseLong(length.trim());
                    }
                }
            } catch (Throwable e) {
                LogUtil.w(TAG, "head " + downFile.targeturl + ": " + e);
            } finally {
                // Runs whether the probe succeeded or threw, so every startHead reports back
                // exactly once.
                done.onDone();
            }
        });
    }

    /** Queues the download; an item that a check already failed ends at once. */
    public void startTask(RamLimitCount ramLimit) {
        this.ramLimit = ramLimit;
        // A Child is never enqueued; its bytes come from its Parent's merged range. Items already
        // done, canceled or ended are also left alone.
        if (0 == state || 12 == state || ended.get() || MultiRangeState.Child == multiRangeState) {
            return;
        }
        if (finishState != null) {
            onError();
            return;
        }
        // The state moves off -100 before enqueue, so the item shows as connecting while it waits
        // for a worker.
        state = -2;
        DownloadClient.enqueue(this);
    }

    /** The file is already complete on disk. */
    public void taskAlreadyDone() {
        if (bytesTotal <= 0) {
            // Without a known size, the length of the file already at filepath becomes the total.
            bytesTotal = downFile.fmFileLength();
        }
        bytesRead = bytesTotal;
        checkSuc = true;
        state = 0;
        finishState = ErrorState.Success;
        end(true);
    }

    /** Stops the item; one that is not running ends at once, a running one when its thread sees it. */
    public void cancel() {
        boolean endNow;
        synchronized (this) {
            // States 0, 1 and 12 are final, so a second cancel or a cancel after the end does
            // nothing.
            if (0 == state || 1 == state || 12 == state) {
                return;
            }
            state = 12;
            finishState = ErrorState.Cancel;
            // Read under the same lock runOnce uses to set running. If no worker has entered yet,
            // this thread ends the item; otherwise the worker's finally sees state 12 and ends it.
            endNow = !running;
        }
        Call c = call;
        if (c != null) {
            // Aborting the call makes the worker's blocking read throw, so it reaches its finally
            // without waiting for the body to finish.
            c.cancel();
        }
        if (endNow) {
            endCanceled();
        }
    }

    /** Queues the item again from the start of its state (after a failure or a mirror switch). */
    public void restartWithState() {
        synchronized (this) {
            if (12 == state || ended.get()) {
                return;
            }
            // Back to -100 so startTask's checks for 0 and 12 pass. retries is kept, so the retry
            // cap still holds across restarts.
            state = -100;
        }
        finishState = null;
        httpCode = 0;
        checkSuc = false;
        notModified = false;
        dealError = null;
        startTask(ramLimit);
    }

    @Override
    public void run() {
        try {
            runOnce();
        } finally {
            // Called on every path, exceptions included, so DownloadClient hears of the end of
            // each run it started.
            DownloadClient.finished(this);
        }
    }

    private void runOnce() {
        // Under the lock, a cancel that came before this point makes the run return at once; a
        // later cancel sees running true and leaves the ending to this thread.
        synchronized (this) {
            if (12 == state || ended.get()) {
                return;
            }
            running = true;
        }
        try {
            if (!downFile.base.rammode) {
                // Only disk-mode items are registered in OngoingTaskHub; onFinish, onError and
                // endCanceled remove them.
                OngoingTaskHub.getInstance().add(this);
            }
            fetch();
            onDealBeforeFinish();
            if (dealError != null) {
                throw dealError;
            }
            // A cancel during fetch or verification turns into an exception; fail returns early
            // for state 12, and the finally does the canceled ending.
            if (12 == state) {
                throw new IOException("Canceled");
            }
            // Only reached after a successful fetch and check.
            NetworkTimeoutRetryUtil.getInstance().recover(false);
            onFinish();
        } catch (Throwable e) {
            fail(e);
        } finally {
            synchronized (this) {
                running = false;
            }
            // Covers a cancel that came while running was true, so cancel itself did not end the
            // item.
            if (12 == state) {
                endCanceled();
            }
            if (ramLimit != null && ramHeld > 0) {
                ramLimit.release(ramHeld);
                ramHeld = 0;
            }
        }
    }

    private void fetch() throws Exception {
        BaseModel base = downFile.base;
        long start = 0;
        long end = -1;
        // A Parent fetches its merged range "start-end". For example, "1000-4999" gives start
        // 1000, end 4999 and expected 4000 bytes.
        if (MultiRangeState.Parent == multiRangeState) {
            String[] r = multiRange.split("-");
            start = Long.parseLong(r[0]);
            end = Long.parseLong(r[1]);
        } else if (downFile.offset >= 0) {
            start = downFile.offset;
            end = downFile.offset + downFile.size() - 1;
        }
        long expected = end >= 0 ? end - start + 1 : downFile.size();
        File out = null;
        long have = 0;
        if (!base.rammode) {
            if (MultiRangeState.Parent == multiRangeState && downFile.mergedFile == null) {
                downFile.mergedFile = downFile.newMergedFile(multiRange);
            }
            out = MultiRangeState.Parent == multiRangeState ? downFile.mergedFile : downFile.tmpFile();
            File dir = out.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot make " + dir);
            }
            // On the first attempt of a renew job, or when the tmp file is longer than expected,
            // the download starts from empty; otherwise the tmp file's length is the resume point.
            if ((base.isrenew && 0 == retries) || (expected > 0 && out.length() > expected)) {
                out.delete();
            }
            have = out.length();
            // Only the missing bytes must fit: expected 4000 with 1000 on disk needs 3000 free, or
            // a SpaceException ends the job.
            if (expected > 0 && dir != null && dir.getUsableSpace() < expected - have) {
                throw new SpaceException(dir + ": " + dir.getUsableSpace() + " bytes free, " + (expected - have) + " needed");
            }
        }
        // A conditional request is made only when an etag is known and the final file already
        // exists to fall back on.
        boolean useEtag = !TextUtils.isEmpty(downFile.etag) && new File(downFile.filepath).isFile();
        if (expected > 0) {
            bytesTotal = expected;
        }
        bytesRead = have;
        // A tmp file that already holds every expected byte skips the request and goes straight to
        // verification; RAM mode never gets here, because have stays 0.
        if (expected > 0 && have == expected && !useEtag) {
            return;
        }
        if (ramLimit != null && expected > 0 && 0 == ramHeld) {
            // RAM is reserved only when the size is known, once per run, before any bytes are
            // read.
            ramLimit.acquire(expected);
            ramHeld = expected;
        }
        Request.Builder builder = newRequest(downFile.url()).get().tag(DownFile.class, downFile);
        long from = start + have;
        // Examples: start 1000, have 200, end 4999 gives "bytes=1200-4999"; no offset with have
        // 300 gives "bytes=300-"; from 0 with no end sends no Range header.
        range = from > 0 || end >= 0 ? "bytes=" + from + "-" + (end >= 0 ? String.valueOf(end) : "") : null;
        if (range != null) {
            builder.header("Range", range);
        }
        if (useEtag) {
            builder.header("If-None-Match", downFile.etag);
        }
        Call c = DownloadClient.getClient(base).newCall(builder.build());
        call = c;
        // A cancel that ran before call was set could not abort this call, so the state is checked
        // again before executing it.
        if (12 == state) {
            throw new IOException("Canceled");
        }
        try (Response response = c.execute()) {
            httpCode = (short) response.code();
            XyVodPlugin.getInstance().collect(response, groupReport);
            // The final file on disk is unchanged: sizes come from it, nothing is written, and
            // notModified skips the check and the move.
            if (304 == response.code() && useEtag) {
                notModified = true;
                via = Via.Disk;
                bytesTotal = bytesRead = downFile.fmFileLength();
                return;
            }
            if (!response.isSuccessful()) {
                // Any other non-2xx answer becomes an HttpStatusException, which fail maps to
                // LinkError.
                throw new HttpStatusException(response.code(), downFile.url());
            }
            // The server ignored the Range and sent the whole body; counting restarts at 0, and
            // the FileOutputStream below overwrites the file instead of appending.
            if (have > 0 && 206 != response.code()) {
                have = 0;
                bytesRead = 0;
            }
            ResponseBody body = response.body();
            if (expected <= 0 && body.contentLength() > 0) {
                // With no expected size, the total is the resumed bytes plus the body length; 300
                // on disk plus 700 in the body gives 1000.
                bytesTotal = have + body.contentLength();
            }
            state = -1;
            InputStream in = body.byteStream();
            // OkHttp decodes gzip on its own only when it added Accept-Encoding itself; newRequest
            // sets the header explicitly, so the stream is unwrapped here when the server used
            // gzip.
            if ("gzip".equals(base.acceptEncodingType) && "gzip".equalsIgnoreCase(response.header("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            OutputStream os = base.rammode ? new ByteArrayOutputStream(expected > 0 ? (int) expected : BUFFER)
                    : new FileOutputStream(out, have > 0);
            try {
                byte[] buf = new byte[BUFFER];
                for (int n; (n = in.read(buf)) != -1; ) {
                    // Checked once per chunk, so a cancel also stops reads that are still
                    // succeeding, not only blocked ones.
                    if (12 == state) {
                        throw new IOException("Canceled");
                    }
                    os.write(buf, 0, n);
                    bytesRead += n;
                    bytesTransfer += n;
                    GlobalOptions.consume(base.client, n);
                    if (callback != null) {
                        callback.onProgress();
                    }
                }
            } finally {
                // Closed in finally so the file handle is released even when a read fails or a
                // cancel interrupts the loop; the body is closed with the response.
                os.close();
            }
            if (base.rammode) {
                bytes = ((ByteArrayOutputStream) os).toByteArray();
            }
            markCdnDownloadedSize(response);
        } finally {
            call = null;
            // Runs after every request, successful or not, so no PCDN record for this file
            // outlives its request.
            XyVodPlugin.getInstance().removePcdnTaskRecord(downFile);
        }
    }

    private Request.Builder newRequest(String url) {
        Request.Builder builder = new Request.Builder().url(url);
        JSONObject headers = downFile.base.headers;
        // Job headers are added only when Untitles.checkHeaderValue accepts the value; a job
        // without headers adds none.
        for (Iterator<String> it = headers == null ? null : headers.keys(); it != null && it.hasNext(); ) {
            String name = it.next();
            String value = headers.optString(name);
            if (Untitles.checkHeaderValue(value)) {
                builder.header(name, value);
            }
        }
        String aet = downFile.base.acceptEncodingType;
        // Only gzip and identity are sent explicitly; any other setting leaves OkHttp's default
        // encoding handling.
        if ("gzip".equals(aet) || "identity".equals(aet)) {
            builder.header("Accept-Encoding", aet);
        }
        return builder;
    }

    /**
     * Checks what was fetched and puts it in place: a merged item first takes its part of the
     * merged range; then the size and MD5 are checked, and the bytes decompressed (zlib) or the
     * tmp file moved to filepath. A failure is kept in dealError.
     */
    protected void onDealBeforeFinish() {
        // The final file was confirmed unchanged by a 304, so it counts as checked and nothing is
        // moved.
        if (notModified) {
            checkSuc = true;
            return;
        }
        try {
            BaseModel base = downFile.base;
            if (MultiRangeState.None != multiRangeState) {
                takeMergedPart();
            }
            File tmp = downFile.tmpFile();
            // The length and MD5 are taken before decompression, so the job's size and hash
            // describe the fetched, still-compressed bytes.
            long length = base.rammode ? (bytes == null ? 0 : bytes.length) : tmp.length();
            String md5 = !DownFile.isMd5(downFile.hash) ? null : base.rammode ? md5Of(bytes) : DownFile.md5Of(tmp);
            // A size of 0 or less skips the length check, and a hash that is not an MD5 skips the
            // digest check.
            checkSuc = (downFile.size() <= 0 || length == downFile.size()) && (md5 == null || md5.equalsIgnoreCase(downFile.hash));
            if (!checkSuc) {
                if (!base.rammode) {
                    // The bad tmp file is deleted so that a retry starts from empty instead of
                    // resuming corrupt bytes.
                    tmp.delete();
                }
                throw new VerifyException("fetched " + length + " bytes, md5 " + md5 + "; expected " + downFile.size() + ", " + downFile.hash);
            }
            if (base.rammode) {
                if (base.needDecompress()) {
                    ByteArrayOutputStream inflated = new ByteArrayOutputStream();
                    copy(new InflaterInputStream(new ByteArrayInputStream(bytes)), inflated);
                    bytes = inflated.toByteArray();
                }
                return;
            }
            File dest = new File(downFile.filepath);
            File dir = dest.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot make " + dir);
            }
            if (base.needDecompress()) {
                // Inflated into a file beside the destination; the compressed tmp file is then
                // deleted and the inflated one takes its place for the move.
                File inflated = new File(downFile.filepath + ".orbit.unz");
                try (InputStream in = new InflaterInputStream(new FileInputStream(tmp)); OutputStream os = new FileOutputStream(inflated)) {
                    copy(in, os);
                }
                tmp.delete();
                tmp = inflated;
            }
            // The old file at filepath is removed first so it does not stand in the way of the
            // rename.
            dest.delete();
            if (!tmp.renameTo(dest)) {
                throw new IOException("cannot move " + tmp + " to " + dest);
            }
        } catch (IOException e) {
            dealError = e;
        }
    }

    /** Copies this file's part of its Parent's merged range into its own tmp file (or bytes). */
    private void takeMergedPart() throws IOException {
        ItemTask parent = MultiRangeState.Child == multiRangeState ? mergeParent : this;
        // The part's position inside the merged range: Parent offset 1000 with Child offset 1300
        // and size 200 copies merged bytes 300 to 499. The int casts limit this to 2 GiB.
        int rel = (int) (downFile.offset - parent.downFile.offset);
        int size = (int) downFile.size();
        if (downFile.base.rammode) {
            if (parent.bytes == null || parent.bytes.length < rel + size) {
                throw new VerifyException("merged range too short");
            }
            bytes = Arrays.copyOfRange(parent.bytes, rel, rel + size);
        } else {
            File merged = parent.downFile.mergedFile;
            if (merged == null || merged.length() < rel + size) {
                throw new VerifyException("merged range too short: " + merged);
            }
            byte[] part = new byte[size];
            try (RandomAccessFile in = new RandomAccessFile(merged, "r"); OutputStream os = new FileOutputStream(downFile.tmpFile())) {
                in.seek(rel);
                in.readFully(part);
                os.write(part);
            }
            if (parent == this) {
                // the Parent comes last: its Children have their parts already
                downFile.resetSingleMergeFile();
            }
        }
        // Counts are set to the part's size, not to the merged range the Parent fetched.
        bytesRead = size;
        bytesTotal = size;
    }

    private void fail(Throwable t) {
        // A canceled item is ended by runOnce's finally, not counted as a failure or retried.
        if (12 == state) {
            return;
        }
        GroupTask group = groupRef.get();
        Exception e = t instanceof OutOfMemoryError ? new JvmOOMException(downFile.targeturl)
                : t instanceof Exception ? (Exception) t : new Exception(t);
        String host = Untitles.simpleGetHostFromUrl(downFile.url());
        if (e instanceof HttpStatusException) {
            httpCode = (short) ((HttpStatusException) e).code;
            finishState = ErrorState.LinkError;
        } else if (e instanceof VerifyException) {
            httpCode = HttpCodeConst.Extras.BadContent.code;
            finishState = ErrorState.UnknownError;
        } else if (e instanceof SpaceException || String.valueOf(e.getMessage()).contains("ENOSPC")) {
            finishState = ErrorState.SpaceNotEnough;
        } else {
            ErrorStateUtil.setErrorCode(this, e, host);
        }
        appendExMsg(e.toString());
        LogUtil.w(TAG, downFile.targeturl + " -> " + downFile.filepath + ": " + e);
        // With the group gone, the failure is only recorded and logged, and the item does not end.
        if (group == null) {
            return;
        }
        if (ErrorState.SpaceNotEnough == finishState) {
            if (callback != null) {
                callback.onSpaceNotEnough();
            }
            group.cancelForNotEnoughSpace();
            return;
        }
        // HTTP errors prove the network answered, so only other errors lead to the connectivity
        // check that can cancel the whole group.
        if (!(e instanceof HttpStatusException) && !ConnectivityUtil.isNetworkAvailable(downFile.base)) {
            if (callback != null) {
                callback.onNetworkLost();
            }
            group.cancelForNetworkBreak();
            return;
        }
        boolean retry = retries < MAX_RETRY && !(e instanceof TaskAlreadyExistException)
                && !(httpCode >= 400 && httpCode < 500 && 416 != httpCode);
        if (!retry) {
            onError();
            return;
        }
        // Incremented before the callback, so it reports 1 and then 2.
        retries++;
        if (callback != null) {
            callback.onDownloadRetry(retries);
        }
        if (416 == httpCode) {
            // 416 means the requested range lies beyond the file, so the tmp file is dropped and
            // the retry starts from byte 0.
            downFile.tryDeleteTmp();
        }
        if (ErrorState.InternalMemoryNotEnough == finishState) {
            // Out-of-memory failures are handed to JvmRetryUtil instead of being rescheduled here.
            JvmRetryUtil.getInstance().park(this);
            return;
        }
        ConfigModel3 config = downFile.base.config;
        if (config != null) {
            // When there is a config, each retry may switch mirror before the next attempt.
            downFile.setMirrorIndex(config.changeIndex(downFile.targeturl, downFile.getMirrorIndex(), downFile.mirrorBit));
        }
        // Read timeouts take their delay from NetworkTimeoutRetryUtil; other errors wait 500 ms
        // and then 1000 ms for the two retries.
        final long wait = ErrorState.ReadContentTimeout == finishState ? NetworkTimeoutRetryUtil.getInstance().onTimeout() : 500L * retries;
        CommonThreads.getInstance().getExecutor().execute(() -> {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ignored) {
                // retry now
            }
            restartWithState();
        });
    }

    /** Done: the file is in place (or in bytes). A Child whose part was bad fails instead. */
    public void onFinish() {
        OngoingTaskHub.getInstance().remove(this);
        if (dealError != null) {
            // runOnce rethrows dealError before it calls this method, so this branch applies only
            // to other callers.
            httpCode = HttpCodeConst.Extras.BadContent.code;
            finishState = ErrorState.UnknownError;
            appendExMsg(dealError.toString());
            state = 1;
            end(false);
            return;
        }
        state = 0;
        finishState = ErrorState.Success;
        end(true);
    }

    /** Failed for good, with finishState. */
    public void onError() {
        OngoingTaskHub.getInstance().remove(this);
        if (finishState == null) {
            finishState = ErrorState.UnknownError;
        }
        state = 1;
        end(false);
    }

    private void end(boolean success) {
        // Only the first end or endCanceled goes past here; later calls, such as a cancel racing a
        // finish, do nothing.
        if (!ended.compareAndSet(false, true)) {
            return;
        }
        if (callback != null) {
            if (success) {
                callback.onFinish(this);
            } else {
                callback.onError(this, finishState);
            }
        }
        GroupTask group = groupRef.get();
        if (group != null) {
            group.taskDone(this, finishState);
        }
        // The callbacks and group.taskDone run before this, so they are the last to see RAM-mode
        // bytes.
        bytes = null;
    }

    private void endCanceled() {
        // A canceled ending tells only the group, not callback.onFinish or callback.onError.
        if (ended.compareAndSet(false, true)) {
            OngoingTaskHub.getInstance().remove(this);
            GroupTask group = groupRef.get();
            if (group != null) {
                group.taskDone(this, finishState == null ? ErrorState.Cancel : finishState);
            }
        }
    }

    /** Books the bytes of this file under the CDN host that served them (PCDN streams aside). */
    protected void markCdnDownloadedSize(Response response) {
        if (groupReport != null && !XyVodPlugin.getInstance().isXySdkStream(response)) {
            // Booked under the host of the final request after redirects, using bytesRead, which
            // includes resumed bytes.
            groupReport.cdnStatistics.markSize(response.request().url().host(), bytesRead);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Closes the input stream when done; the output stays open for the caller to close.
        try (InputStream src = in) {
            byte[] buf = new byte[BUFFER];
            for (int n; (n = src.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        }
    }

    private static String md5Of(byte[] data) {
        try {
            // Signum 1 and the %032x format keep leading zero digits, so the result is always 32
            // hex characters.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data == null ? new byte[0] : data)));
        } catch (Exception e) {
            return "";
        }
    }

    private static class HttpStatusException extends IOException {
        /**
         * Kept so fail can record the exact status in httpCode.
         */
        final int code;

        HttpStatusException(int code, String url) {
            super("http " + code + " " + url);
            this.code = code;
        }
    }

    /**
     * fail maps this to UnknownError with the BadContent code, which stays retryable.
     */
    private static class VerifyException extends IOException {
        VerifyException(String message) {
            super(message);
        }
    }

    /**
     * fail maps this to SpaceNotEnough and cancels the whole group.
     */
    private static class SpaceException extends IOException {
        SpaceException(String message) {
            super(message);
        }
    }
}
