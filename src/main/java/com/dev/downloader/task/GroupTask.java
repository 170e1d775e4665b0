/*
 * Runs one download job built from a JSON request: the constructor parses a BaseModel and a list
 * of DownFile entries and wraps each in an ItemTask that shares one StatePlusCallback. Callers are
 * expected to run check before start; start reports, checks the network and fetches config, then
 * issues a HEAD for every item, and when the last HEAD finishes a local file check runs on a
 * separate executor before downloads begin in taskContinueAfterCheck. In append mode the job
 * starts with no items and files arrive later through appendTask, tallied per item or per segment.
 * cancel and clean take itemTasksLock, and each later stage compares the captured itemTasks
 * reference with canContinueWith so stale work stops quietly. finishJob computes time and speed,
 * reports the end and finally calls the TaskDoneCallback.
 */
package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.adapter.CallbackAdapter;
import com.dev.downloader.adapter.CancelCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.HeadDoneCallback;
import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.callback.TaskDoneCallback;
import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.GroupTaskStage;
import com.dev.downloader.constant.Via;
import com.dev.downloader.exception.InvalidParamException;
import com.dev.downloader.interceptor.OrbitClientDns;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.HttpDnsModel2;
import com.dev.downloader.model.NetworkExceptionRecord;
import com.dev.downloader.model.OrbitId;
import com.dev.downloader.model.RamLimitCount;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.model.SessionId;
import com.dev.downloader.model.SpeedMonitorModel;
import com.dev.downloader.plugin.XyVodPlugin;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.JvmRetryUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.MultiRangeClientMerger3;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.OrderGenerator;
import com.dev.downloader.utils.PlMirrorDistribution5;
import com.dev.downloader.utils.TimeRecordUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GroupTask {

    private static final String TAG = "GroupTask";

    public BaseModel base;

    /**
     * Moves Heading, LocalChecking, Getting as the job passes HEAD, local check and download
     * start.
     */
    private GroupTaskStage gtStage;

    /**
     * Future of the submitted local-check runnable; cancel interrupts it and
     * taskContinueAfterCheck sets it to null once downloads have been started.
     */
    protected Future<?> lcf;
    private final DoneProcessTask doneProcessTask;
    private final ExceptionCancelTask exceptionCancelTask;
    private final LocalFileCheckTask fileCheckTask;
    private final DownloadJobCallback jobCallback;
    protected final StatePlusCallback stateCallback;

    /**
     * Volatile because clean swaps in a new list; stages capture the reference and compare
     * identity through canContinueWith to notice a cleaned or switched job.
     */
    public volatile List<ItemTask> itemTasks;
    /**
     * Created only when base.appendmode is set; appendTaskInner adds to it, onOneItemEnd removes
     * single items and onSegmentEnd clears the whole segment.
     */
    public ConcurrentLinkedQueue<ItemTask> appendedItemTasks;

    /**
     * resetOnAppendCancel sets all three counters back to zero; sucCnt is printed in the finish
     * log.
     */
    public final AtomicInteger finishCnt = new AtomicInteger(0);
    public final AtomicInteger sucCnt = new AtomicInteger(0);
    public final AtomicInteger failCnt = new AtomicInteger(0);
    /**
     * Grows in onSegmentEnd and onOneItemEnd for every item whose state is not 12.
     */
    public int segmentCnt = 0; // 本批次中未取消的 item 数
    /**
     * onJobStart moves -100 to -1 once, appendTaskInner also sets -1, and cancel sets 12, which
     * blocks the local-check and request-start callbacks.
     */
    public volatile int state = -100; // -100 未开始，-1 已开始，12 已取消
    public String error = "";
    private boolean firstAppend = true;
    /**
     * callbackBytes adds full bytesRead for items with checkSuc and 95 percent otherwise;
     * normalizedBytes adds bytesRead only for items whose state is 0.
     */
    public long timeConsumed = 0, callbackBytes = 0, callbackBytesTransfer = 0, normalizedBytes=0;
    public long appendedSized;
    public float speed;
    public volatile boolean cleaned = false;
    /**
     * Tested at the head of each stage and inside the local-check runnable so a job canceled early
     * never starts the next step.
     */
    public volatile boolean preCanceled = false;
    /**
     * Taken from a shared counter at construction, so a task built later gets a higher value.
     */
    public int order = OrderGenerator.incrementAndGet();

    public SessionId sessionId;
    public OrbitId orbitId;

    public ReportInfo reportInfo;
    public NetworkExceptionRecord ner;
    public final SpeedMonitorModel speedMonitor;

    /**
     * Created in check only when rammode is on and passed to every startTask; stays null
     * otherwise.
     */
    public RamLimitCount ramLimit;

    protected TaskDoneCallback taskDoneCallback;
    public void setTaskDoneCallback(TaskDoneCallback callback) {
        taskDoneCallback = callback;
    }

    /**
     * A parse failure is kept in error instead of thrown, leaving itemTasks empty; check then
     * fails because error is still non-empty when it reaches its final test. stateCallback is
     * built before the loop because every ItemTask receives it.
     */
    public GroupTask(JSONObject json, DownloadJobCallback callback) {
        sessionId = SessionId.newInstance();
        orbitId = OrbitId.newInstance(sessionId);
        base = BaseModel.newInstance(json);
        jobCallback = callback;
        fileCheckTask = new LocalFileCheckTask();
        speedMonitor = new SpeedMonitorModel();
        List<DownFile> list = null;
        try {
            list = DownFile.newInstances(base, getProcessedJsonObject(json));
        } catch (InvalidParamException e) {
            error = e.getMessage();
        }
        stateCallback = newCallback();

        itemTasks = new LinkedList<>();
        // Without appendmode the queue stays null.
        if (base.appendmode) {
            appendedItemTasks = new ConcurrentLinkedQueue<>();
        }
        if (null != list && !list.isEmpty()) {
            for (DownFile downFile : list) {
                ItemTask itemTask = new ItemTask(downFile, this);
                itemTask.setCallback(stateCallback);
                itemTasks.add(itemTask);
            }
        }
        // Both helpers get the same callback as the items, so job-level and item-level states
        // reach one adapter.
        doneProcessTask = new DoneProcessTask(this, stateCallback);
        exceptionCancelTask = new ExceptionCancelTask(this, stateCallback);

        ner = new NetworkExceptionRecord();

        // Built last, after itemTasks is filled, since it is given this task.
        reportInfo = ReportInfo.newInstance(this, json.optString("type"));

        if (base.logopen) {
            LogUtil.setLFOpen();
        }
    }

    /**
     * Hook for subclasses to rewrite the request before DownFile parsing; BaseModel is still built
     * from the raw JSON.
     */
    protected JSONObject getProcessedJsonObject(JSONObject json) {
        return json;
    }

    /**
     * Each structural rule sets pass to false and overwrites error, so only the last failing
     * message survives; item checks stop at the first bad file, and the second block only records
     * errors and recomputes pass from an empty error. The returned failure state is always
     * InvalidParams.
     */
    public ErrorState check(boolean callbackFinish) {
        ErrorState errorState = ErrorState.InvalidParams;
        boolean pass = true;
        // Append mode needs an empty initial list, other modes need at least one item.
        if (base.appendmode && null != itemTasks && itemTasks.size() > 0) {
            pass = false;
            this.error = "append mode must not have tasks";
            LogUtil.e(TAG, this.error);
        } else if (!base.appendmode && (null == itemTasks || itemTasks.size() <= 0)) {
            pass = false;
            this.error = "invalid downfile or downlist";
            LogUtil.e(TAG, this.error);
        }
        if (!base.isAetValid()) {
            pass = false;
            this.error = "invalid [accept_encoding_type], null or one of system/gzip/identity";
            LogUtil.e(TAG, this.error);
        }
        if (base.appendmode) {
            if (base.mergemode) {
                pass = false;
                this.error = "[mergemode] not allowed in append mode";
                LogUtil.e(TAG, this.error);
            } else if (base.callbackFinishInterval <= 0 && base.callbackFinishCount > 0) {
                pass = false;
                this.error = "[callback_finish_count] must work with [callback_finish_interval] in append mode";
                LogUtil.e(TAG, this.error);
            }
        }
        if (!base.mergemode && base.mergefileblock) {
            pass = false;
            this.error = "[mergefileblock] must work with [mergemode]";
            LogUtil.e(TAG, this.error);
        }
        if (base.needDecompress() && base.mergefileblock) {
            pass = false;
            this.error = "[decompress_type] not allowed with [mergefileblock]";
            LogUtil.e(TAG, this.error);
        }
        if (!base.isDecompressTypeValid()) {
            pass = false;
            this.error = "invalid [decompress_type]: " + base.decompressType + ", only 'zlib' is supported";
            LogUtil.e(TAG, this.error);
        }
        // With no items, MinBytes logs Long.MAX_VALUE and AvgBytes logs 0.
        long totalSize = 0, minSize = Long.MAX_VALUE, maxSize = 0;
        if (pass) {
            base.print();
            if (null != itemTasks && itemTasks.size() > 0) {
                for (ItemTask itemTask : itemTasks) {
                    DownFile downFile = itemTask.downFile;
                    this.error = downFile.check();
                    pass = TextUtils.isEmpty(this.error);
                    // An etag is accepted only for list type without rammode; a list-type job with
                    // rammode and an etag fails here.
                    if (pass && !(base.isListType() && !base.rammode) && !TextUtils.isEmpty(downFile.etag)) {
                        pass = false;
                        this.error = "etag only support list type and non rammode";
                    }
                    if (!pass) {
                        break;
                    }
                    long size = downFile.size();
                    totalSize += size;
                    minSize = Math.min(minSize, size);
                    maxSize = Math.max(maxSize, size);
                }
            }
        }
        if (pass) {
            if (!TextUtils.isEmpty(base.dltFilelist)) {
                // Without withBatch, count minus offset may not exceed the item count: count 10,
                // offset 2 and 5 items gives 8 > 5 and fails.
                if (base.dltCount <= 0 || ((base.dltCount - base.dltOffset) > itemTasks.size() && !base.withBatch)) {
                    this.error = "invalid [count] in downlist";
                    LogUtil.e(TAG, this.error);
                }
                if (base.dltOffset < 0) {
                    this.error = "invalid [offset] in downlist";
                    LogUtil.e(TAG, this.error);
                }
                if (!TextUtils.isEmpty(base.dlListError)) {
                    this.error = base.dlListError;
                    LogUtil.e(TAG, this.error);
                }
            }
            if (TextUtils.isEmpty(base.projectid)) {
                this.error = "invalid param [projectid], [projectid] is required";
                LogUtil.e(TAG, this.error);
            }
            if (TextUtils.isEmpty(base.downloadid)) {
                this.error = "invalid param [downloadid], [downloadid] is required";
                LogUtil.e(TAG, this.error);
            }
            if (base.priority < 1 || base.priority > 9) {
                this.error = "invalid param [priority]: " + (int) base.priority
                + ", which should be [1,9]";
                LogUtil.e(TAG, this.error);
            }
            if (DownloadType.None == base.getType() || base.invalidInitType) {
                this.error = "invalid param [type],"
                 + " [type] is required and [type] must be one of patch/list/other";
                LogUtil.e(TAG, this.error);
            }
            // These rammode adjustments change base in place even when an error has already been
            // recorded above.
            if (base.rammode) {
                if (base.callbackFinishFilter) {
                    this.error = "invalid param, [rammode] cannot be used with [callback_finish_filter]";
                    LogUtil.e(TAG, this.error);
                }
                if (0 < base.callbackFinishCount || 0 < base.callbackFinishInterval) {
                    LogUtil.w(TAG,
                     "[callback_finish_count] or [callback_finish_interval] will NOT work with [rammode]");
                }
                ramLimit = new RamLimitCount(this);
                if (base.mergemode && !base.mergefileblock) {
                    base.mergefileblock = true;
                    LogUtil.w(TAG, "when [rammode]=true && [mergemode]=true, [mergefileblock] force to be true");
                }
                // For example mergemax 64 with ramlimit 32 becomes 32.
                if (base.mergemax > base.ramlimit) {
                    base.mergemax = base.ramlimit;
                    LogUtil.w(TAG, "[mergemax] must not larger than [ramlimit]");
                }
            }
            // Warnings above leave error untouched, so only real errors fail here.
            pass = TextUtils.isEmpty(this.error);
        }
        if (!pass) {
            // With callbackFinish false, a failure is only returned and the caller has to report
            // it. The job ends here, not by taskDone, which in a batched job moves to the next batch.
            if (callbackFinish) {
                if (null != stateCallback) {
                    stateCallback.callbackAdapter.cbFinish(null, errorState);
                }
                reportInfo.status = errorState.code;
                finishJob();
            }
        } else {
            LogUtil.i(TAG, "Downfile Count=" + itemTasks.size()
                + " Bytes=" + totalSize + " MinBytes=" + minSize
                + " MaxBytes=" + maxSize + " AvgBytes="
                + (itemTasks.size() > 0 ? (totalSize / itemTasks.size()) : 0));
        }
        return pass ? ErrorState.Ready : errorState;
    }

    /**
     * Reports the finish state but does not end the job; appendTaskInner calls it for each bad
     * appended file and carries on with the rest.
     */
    public void checkFail(String msg, ErrorState errorState) {
        this.error = msg;
        if (null != stateCallback) {
            stateCallback.callbackAdapter.cbFinish(null, errorState);
        }
    }

    public void checkFail(String msg) {
        checkFail(msg, ErrorState.InvalidParams);
    }

    /**
     * Both calls do nothing, so running items keep downloading.
     */
    public void pause() {
        // ignore for now
    }
    public void resume() {
        // ignore for now
    }

    /**
     * The TimeRecordUtil marks on TAG, this and reportInfo are read later by finishJob and for
     * localCheckTime, so they must be set before any stage runs. Without network a normal job ends
     * here, while append mode carries on because each append rechecks the network.
     */
    public void start() {
        TimeRecordUtil.mark(TAG);
        TimeRecordUtil.mark(this);
        TimeRecordUtil.mark(reportInfo);
        reportInfo.markStartIf();
        Worker.getLoggerInstance().reportOnStart(reportInfo);
        if (null != stateCallback) {
            stateCallback.onJobStart();
            if (!ConnectivityUtil.isNetworkAvailable(base) || (base.wifionly && !ConnectivityUtil.isWifiAvailable(base))) {
                stateCallback.onNetworkLost();
                if (onNoNetworkWhenStart()) {
                    return;
                }
            }
        }

        // Set before the config fetch and before any item issues a request.
        OrbitClientDns.instance.setTimeout(base.dnsTimeout);

        TimeRecordUtil.mark(base);
        ConfigModel3 cfgModel3 = base.fetchConfig();
        // A default config is reported once as CfgFileDownloadFailed, guarded by didStateCallback,
        // and the job still goes on with it.
        if (null != cfgModel3 && cfgModel3.useDefault && !cfgModel3.didStateCallback && null != stateCallback) {
            cfgModel3.didStateCallback = true;
            stateCallback.callbackAdapter.cbFinish(null, ErrorState.CfgFileDownloadFailed);
        }
        if (null != cfgModel3 && null != cfgModel3.pcdn && cfgModel3.pcdn.enable && base.pcdn) {
            XyVodPlugin.getInstance().checkAndInit(ContextRef.getInstance(null).get(), cfgModel3);
            speedMonitor.setThreshold(cfgModel3.pcdn, base.client, base.isListType());
        }
        // Append mode skips the HEAD and local-check phases since it has no items yet.
        if (base.appendmode) {
            LogUtil.i(TAG, "append mode, no tasks initially");
            return;
        }
        if (null != stateCallback) {
            stateCallback.onLocalCheck();
        }
        if (null != itemTasks && itemTasks.size() > 0) {
            toHeadAndCheckDuplicated();
        }
    }

    /**
     * Returns true only when it ended the job with JobFailDoneForNetwork.
     */
    private boolean onNoNetworkWhenStart() {
        if (!base.appendmode) {
            stateCallback.callbackAdapter.cbFinish(null, ErrorState.JobFailDoneForNetwork);
            finishJob();
            return true;
        }
        return false;
    }

    /**
     * The anonymous callback counts HEAD completions and calls taskContinue when the count equals
     * itemTasks.size(), read at callback time. A later item whose filepath or simpleHash was
     * already seen is marked DuplicatedDownFile but still gets startHead, so the count still
     * reaches the total: with three items where the second repeats the first's path, all three
     * HEADs run and the third onDone continues.
     */
    private void toHeadAndCheckDuplicated() {
        if (preCanceled) {
            LogUtil.i(TAG, "(0)canceled or paused");
            return;
        }
        gtStage = GroupTaskStage.Heading;
        HeadDoneCallback exCallback = new HeadDoneCallback() {
            private final AtomicInteger cnt = new AtomicInteger(0);
            @Override
            public void onDone() {
                if (cnt.incrementAndGet() == itemTasks.size()) {
                    taskContinue();
                }
            }
        };
        // Each unique item adds two keys, its hash and its path, to one shared set.
        final int dbLen = itemTasks.size() * 2;
        HashSet<String> set = new HashSet<>(dbLen);
        for (ItemTask task : itemTasks) {
            final String hscode = task.downFile.simpleHash();
            final String fp = task.downFile.filepath;
            if (set.contains(fp) || set.contains(hscode)) {
                task.finishState = ErrorState.DuplicatedDownFile;
                task.appendExMsg(ErrorState.DuplicatedDownFile.desc);
            } else {
                set.add(hscode);
                set.add(fp);
            }

            task.startHead(exCallback);
        }
    }

    /**
     * Captures the current list so a result computed for an old list can be recognized; when the
     * check reports every file present, nothing more is started from here.
     */
    protected void taskContinue() {
        if (preCanceled) {
            LogUtil.i(TAG, "(1)canceled or paused");
            return;
        }
        final List<ItemTask> checkingTasks = itemTasks;
        gtStage = GroupTaskStage.LocalChecking;
        lcf = LocalFileCheckTask.LocalFileCheckExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (preCanceled) {
                    return;
                }
                boolean allExist = fileCheckTask.check(GroupTask.this, checkingTasks);
                if (!allExist && !preCanceled) {
                    try {
                        taskContinueAfterCheck(checkingTasks);
                    } catch (Throwable e) {
                        // Exceptions after a cancel or a list swap are only logged; any other one
                        // cancels the job as UnknownError.
                        if (shouldStop() || itemTasks != checkingTasks) {
                            LogUtil.i(TAG, "ignore exception after canceled or batch switched: " + e);
                        } else {
                            e.printStackTrace();
                            LogUtil.e(TAG, "" + e);
                            cancelForUnknownError();
                        }
                    }
                }
            }
        });
    }

    protected void taskContinueAfterCheck() {
        taskContinueAfterCheck(itemTasks);
    }

    /**
     * Under the lock the list is confirmed current, merging and mirror distribution rework the
     * items, and the list and report are captured. Outside the lock canContinueWith is retested
     * between steps because cancel or clean may run at any moment; null items and items already in
     * state 12 are skipped.
     */
    protected void taskContinueAfterCheck(final List<ItemTask> checkingTasks) {
        List<ItemTask> tasks = null;
        ReportInfo reportInfoNonNull = null;
        // Shared with cancel and clean, so neither can swap the list or set state 12 during this
        // setup.
        synchronized (itemTasksLock) {
            if (!canContinueWith(checkingTasks)) {
                LogUtil.i(TAG, "(2)canceled, paused or local check result expired");
                return;
            }
            LogUtil.i(TAG, "taskContinueAfterCheck");
            MultiRangeClientMerger3.process(this);
            PlMirrorDistribution5.distribute(this);
            if (null != reportInfo) {
                reportInfo.localCheckTime = (int) TimeRecordUtil.getConsumedMilSec(reportInfo);
            }
            gtStage = GroupTaskStage.Getting;
            tasks = itemTasks;
            // Captured because clean sets the reportInfo field to null.
            reportInfoNonNull = reportInfo;
        }
        GlobalOptions.print();
        if (!canContinueWith(tasks)) {
            return;
        }
        if (null != stateCallback) {
            stateCallback.onRequestStart();
        }
        if (!canContinueWith(tasks)) {
            return;
        }
        JvmRetryUtil.getInstance().delayCheck();
        for (ItemTask task : tasks) {
            if (!canContinueWith(tasks)) {
                break;
            }
            if (null == task || 12 == task.state) {
                continue;
            }
            task.startTask(ramLimit);
        }
        if (canContinueWith(tasks) && null != reportInfoNonNull) {
            Worker.getLoggerInstance().saveIngReportDelay(reportInfoNonNull);
        }
        lcf = null;
    }

    /**
     * Guards replacement of itemTasks and the cancel state change against the setup in
     * taskContinueAfterCheck.
     */
    protected final Object itemTasksLock = new Object();

    /**
     * Under the lock it sets state 12 and the JobCancel status first, so shouldStop turns true
     * before the file check, the future and each item are canceled; appended items are canceled
     * outside the lock, then Cancel is reported.
     */
    public void cancel() {
        synchronized (itemTasksLock) {
            state = 12;
            if (null != reportInfo) {
                reportInfo.status = ErrorState.JobCancel.code;
            }
            if (null != fileCheckTask) {
                fileCheckTask.cancel();
            }
            if (null != lcf) {
                lcf.cancel(true);
            }
            if (null != itemTasks && itemTasks.size() > 0) {
                for (ItemTask itemTask : itemTasks) {
                    if (null != itemTask) {
                        itemTask.cancel();
                    }
                }
            }
        }
        if (null != appendedItemTasks) {
            for (ItemTask appendedItemTask : appendedItemTasks) {
                appendedItemTask.cancel();
            }
        }
        if (null != stateCallback) {
            stateCallback.onError(null, ErrorState.Cancel);
        }
    }

    /**
     * Also true after clean, because clean sets reportInfo to null.
     */
    public boolean didCancel() {
        return null == reportInfo || reportInfo.status == ErrorState.JobCancel.code;
    }

    protected boolean shouldStop() {
        return preCanceled || 12 == state || didCancel();
    }

    /**
     * Compares references, not contents: after clean replaces the list, a stage holding the old
     * one gets false.
     */
    protected boolean canContinueWith(List<ItemTask> tasks) {
        return itemTasks == tasks && !shouldStop();
    }

    /**
     * Stops only the appended items and leaves the job usable: state is not set to 12 and the
     * counters are reset. The callback reports AppendCancel when items were queued, else
     * Cancel_But_No_Downloading.
     */
    public void appendCancel() {
        final boolean hasAppending = null != appendedItemTasks && !appendedItemTasks.isEmpty();
        if (null != appendedItemTasks) {
            for (ItemTask appendedItemTask : appendedItemTasks) {
                appendedItemTask.cancel();
            }
            DownloadClient.clearQueue(base);
            NetworkTimeoutRetryUtil.getInstance().recover(true);
            JvmRetryUtil.getInstance().recoverAll();
        }
        Worker.getLoggerInstance().reportOnAc(reportInfo);
        resetOnAppendCancel();

        if (null != stateCallback) {
            stateCallback.onError(null, hasAppending ? ErrorState.AppendCancel : ErrorState.Cancel_But_No_Downloading);
        }
    }

    /**
     * If splitIfNeed throws, expands stays null and the raw request is processed whole; if a later
     * appendTaskInner call throws, expands is set, so the request is not processed a second time.
     */
    public void appendTask(JSONObject append, String requestId) {
        JSONObject[] expands = null;
        try {
            expands = GroupTaskFactory.splitIfNeed(append);
            if (expands.length > 0) {
                for (JSONObject jobj : expands) {
                    appendTaskInner(jobj, requestId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (null == expands) { // 展开文件时，异常时，仍用原持有的列表来做
                appendTaskInner(append, requestId);
            }
        }
    }

    /**
     * Each request checks the network itself and answers with its requestId. Files already on disk
     * are marked Via.Disk and finished at once; the first file needing a download records
     * localCheckTime and fires onRequestStart once for the lifetime of the task, since firstAppend
     * is never set back. Duplicates are detected only within this request and among files not on
     * disk, and they are still started.
     */
    public void appendTaskInner(JSONObject append, String requestId) {
        if (!ConnectivityUtil.isNetworkAvailable(base) || (base.wifionly && !ConnectivityUtil.isWifiAvailable(base))) {
            if (null != stateCallback) {
                CancelCallbackAdapter.callbackStateWithId(base.downloadid, requestId,
                stateCallback.callbackAdapter.callback, ErrorState.NetworkLost);
                CancelCallbackAdapter.callbackStateWithId(base.downloadid, requestId,
                stateCallback.callbackAdapter.callback, ErrorState.Append_But_No_Network);
            }
        } else {
            TimeRecordUtil.markIfNotExist(appendedItemTasks);
            List<DownFile> downFiles = null;
            try {
                downFiles = DownFile.newInstances(base, append);
            } catch (InvalidParamException e) {
                if (null != stateCallback) {
                    CancelCallbackAdapter.callbackStateWithId(base.downloadid, requestId,
                     stateCallback.callbackAdapter.callback, ErrorState.InvalidParams);
                }
            }
            if (null == downFiles) {
                return;
            }
            String notice = DownFile.checkDlList(base, append, downFiles.size());
            ErrorState errorState = ErrorState.InvalidParams;
            // An empty parsed list overrides any notice with NoDownfileOrDownlist.
            if (downFiles.isEmpty()) {
                errorState = ErrorState.NoDownfileOrDownlist;
                notice = "invalid downfile or downlist";
            }
            if (TextUtils.isEmpty(notice)) {
                if (null != base && null != reportInfo) {
                    PlMirrorDistribution5.distribute4Append(base, reportInfo, downFiles);
                }
                final int DbLen = downFiles.size() * 2;
                HashSet<String> set = new HashSet<>(DbLen);
                for (DownFile downFile : downFiles) {
                    String checkText = downFile.check();
                    if (!TextUtils.isEmpty(checkText)) {
                        checkFail(checkText);
                        continue;
                    }
                    ItemTask itemTask = new ItemTask(downFile, this);
                    itemTask.setCallback(stateCallback);
                    itemTask.groupReport = reportInfo;
                    appendedItemTasks.add(itemTask);
                    // Marks the job as started even though onJobStart may not have changed state.
                    state = -1;
                    final long fileSize = downFile.size();
                    appendedSized += fileSize;
                    if (LocalFileCheckTask.checkDl(itemTask.downFile)) {
                        itemTask.via = Via.Disk;
                        itemTask.taskAlreadyDone();
                    } else {
                        if (firstAppend) {
                            firstAppend = false;
                            reportInfo.localCheckTime = (int) TimeRecordUtil.getConsumedMilSec(reportInfo);
                            GlobalOptions.print();
                            if (null != stateCallback) {
                                stateCallback.onRequestStart();
                            }
                        }
                        final String hscode = downFile.simpleHash();
                        final String fp = downFile.filepath;
                        if (set.contains(hscode) || set.contains(fp)) {
                            itemTask.finishState = ErrorState.DuplicatedDownFile;
                            itemTask.appendExMsg(ErrorState.DuplicatedDownFile.desc);
                        } else {
                            set.add(hscode);
                            set.add(fp);
                        }
                        itemTask.startTask(ramLimit);
                    }
                }
                Worker.getLoggerInstance().saveIngReportDelay(reportInfo);
            }
            else if (!TextUtils.isEmpty(notice) && null != stateCallback) {
                CancelCallbackAdapter.callbackStateWithId(base.downloadid, requestId,
                 stateCallback.callbackAdapter.callback, errorState);
            }
        }
    }

    /**
     * These wrappers pair a job-level failure state with the state given to each item.
     */
    public void cancelForNotEnoughSpace() {
        cancelForException(ErrorState.JobFailDoneForStorage, ErrorState.SpaceNotEnough);
    }

    public void cancelForNetworkBreak() {
        cancelForException(ErrorState.JobFailDoneForNetwork, ErrorState.LinkError);
    }

    public void cancelForUnknownError() {
        cancelForException(ErrorState.JobFailDone, ErrorState.UnknownError);
    }

    public void cancelForException(ErrorState errorState, ErrorState itemState) {
        exceptionCancelTask.cancelForException(errorState, itemState);
    }

    /**
     * Hook for subclasses; called from the constructor before itemTasks exists.
     */
    protected StatePlusCallback newCallback() {
        return new StatePlusCallback();
    }

    public StatePlusCallback getCallback() {
        return stateCallback;
    }

    public void taskDone(ItemTask task, ErrorState errorState) {
        doneProcessTask.taskDone(task, errorState);
    }

    /**
     * Unless the end came from AppendCancel, tallies every item still queued and saves the report;
     * the queue is cleared in all cases.
     */
    void onSegmentEnd(ErrorState errorState) {
        LogUtil.i(TAG, "onSegmentEnd");
        if (ErrorState.AppendCancel != errorState) {
            reportInfo.appendSegment();
            for (ItemTask task : appendedItemTasks) {
                if (12 != task.state) {
                    ++segmentCnt;
                }
                if (0 == task.state) {
                    normalizedBytes += task.bytesRead;
                }
                // An unchecked item with 2000 bytes read adds 1900; a checked one adds 2000.
                final long rate = task.checkSuc ? task.bytesRead : task.bytesRead * 95 / 100;
                callbackBytes += rate;
                callbackBytesTransfer += task.bytesTransfer;
            }
        }
        appendedItemTasks.clear();

        if (ErrorState.AppendCancel != errorState) {
            Worker.getLoggerInstance().saveIngReport(reportInfo);
        }
    }

    /**
     * Removes the finished item from the queue so onSegmentEnd does not count it a second time,
     * then schedules a report save after 3000 ms.
     */
    void onOneItemEnd(ItemTask task, ErrorState errorState) {
        LogUtil.i(TAG, "onOneItemEnd");
        if (ErrorState.AppendCancel != errorState && null != task) {
            appendedItemTasks.remove(task);
            if (null != reportInfo) {
                reportInfo.appendOne(task);
            }
            if (12 != task.state) {
                ++segmentCnt;
            }
            if (0 == task.state) {
                normalizedBytes += task.bytesRead;
            }
            final long rate = task.checkSuc ? task.bytesRead : task.bytesRead * 95 / 100;
            callbackBytes += rate;
            callbackBytesTransfer += task.bytesTransfer;
            if (null != reportInfo) {
                Worker.getLoggerInstance().saveIngReportDelay(reportInfo, 3000);
            }
        }
    }

    /**
     * Zeroes all segment tallies so the next append starts counting from scratch.
     */
    private void resetOnAppendCancel() {
        finishCnt.set(0);
        sucCnt.set(0);
        failCnt.set(0);
        segmentCnt = 0;
        callbackBytes = callbackBytesTransfer = normalizedBytes = 0;
        appendedSized = 0;
        reportInfo.resetOnAppendCancel();
        TimeRecordUtil.getConsumedMilSec(appendedItemTasks);
    }

    void taskDone() {
        finishJob();
    }

    /**
     * Uses the mark on this and falls back to the TAG mark when the result is not positive. The
     * done callback runs last, after speed and the end report are set.
     */
    final void finishJob() {
        timeConsumed = TimeRecordUtil.getConsumedMilSec(this);
        if (0 >= timeConsumed) {
            timeConsumed = TimeRecordUtil.getConsumedMilSec(TAG);
        }
        TimeRecordUtil.print(base);
        doOnEnd();
        if (null != reportInfo) {
            reportInfo.markEndReported();
        }
        Worker.getLoggerInstance().reportOnEnd(reportInfo);
        if (null != taskDoneCallback) {
            taskDoneCallback.onDone();
        }
    }

    private void doOnEnd() {
        // Skipped when itemTasks is empty, as in append mode, so no queue clearing, retry recovery
        // or speed happen there.
        if (null != itemTasks && itemTasks.size() > 0) {
            DownloadClient.clearQueue(base);
            NetworkTimeoutRetryUtil.getInstance().recover(true);
            JvmRetryUtil.getInstance().recoverAll();
            long downloadBytes = 0;
            long totalBytes = 0;
            for (ItemTask task : itemTasks) {
                totalBytes += task.bytesTotal;
                downloadBytes += task.bytesTransfer;
            }
            // Bytes per second: 5,000,000 bytes over 2000 ms gives 2,500,000; zero bytes or zero
            // time give 0 and avoid a division by zero.
            speed = 0 == downloadBytes || 0 >= timeConsumed ? 0
             : (float) ((downloadBytes / (double) timeConsumed) * 1000);
            LogUtil.i(TAG, "Finish Count=" + itemTasks.size() + " Bytes=" + totalBytes + " Success=" + sucCnt.get()
            + " DownBytes=" + downloadBytes + " DownCost=" + timeConsumed / 1000.0 + " DownSpeed=" + speed);
            HttpDnsModel2.resetFlag();
        }
    }

    /**
     * Under the lock the report is unlinked in both directions and the list replaced, so running
     * stages fail canContinueWith and didCancel becomes true.
     */
    public void clean() {
        synchronized (itemTasksLock) {
            cleaned = true;
            if (null != reportInfo) {
                reportInfo.groupTask = null;
                reportInfo = null;
            }
            itemTasks = new LinkedList<>();
        }
    }

    /**
     * Flags and saves the report at once, while networkSwitch only flags it for the next save.
     */
    public void appSwitch() {
        if (null != reportInfo) {
            reportInfo.app_switch = 1;
            Worker.getLoggerInstance().saveIngReport(reportInfo);
        }
    }

    public void networkSwitch() {
        if (null != reportInfo) {
            reportInfo.network_switch = 1;
        }
    }

    /**
     * Hook; the base job always reports its processing as done.
     */
    protected boolean isGroupTaskProcessDone() {
        return true;
    }

    /**
     * Forwards item and job events to one CallbackAdapter and reads state and reportInfo of the
     * enclosing task.
     */
    class StatePlusCallback implements StateCallback {

        final CallbackAdapter callbackAdapter;

        StatePlusCallback() {
            callbackAdapter = new CallbackAdapter(GroupTask.this, jobCallback);
        }

        @Override
        public void onProgress() {
            callbackAdapter.onProgress();
        }

        @Override
        public void onFinish(ItemTask item) {
            callbackAdapter.onFinish(item);
        }

        @Override
        public void onError(ItemTask item, ErrorState errorState) {
            callbackAdapter.onError(item, errorState);
        }

        @Override
        public void onJobStart() {
            // Fires once: the first call moves state from -100 to -1 and later calls do nothing.
            if (-100 == state) {
                callbackAdapter.onJobStart();
                state = -1;
            }
        }

        @Override
        public void onLocalCheck() {
            if (12 != state) {
                callbackAdapter.onLocalCheck();
            }
        }

        @Override
        public void onRequestStart() {
            if (12 != state) {
                callbackAdapter.onRequestStart();
            }
        }

        @Override
        public void onNetworkLost() {
            callbackAdapter.onNetworkLost();
        }

        @Override
        public void onDownloadRetry(short times) {
            callbackAdapter.onDownloadRetry(times);
            if (null != reportInfo) {
                // The stored count is capped at 2, so a fifth retry records 2.
                reportInfo.dl_retry = (short) Math.min(2, times);
            }
        }

        @Override
        public void onSpaceNotEnough() {
            callbackAdapter.onSpaceNotEnough();
        }

        @Override
        public void onOtherStateCallback(ItemTask item, ErrorState errorState) {
            callbackAdapter.onOtherStateCallback(item, errorState);
        }
    }
}
