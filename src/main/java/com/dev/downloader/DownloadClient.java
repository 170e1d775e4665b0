/*
 * Builds one shared OkHttp client for all downloads and queues item tasks fairly on a cached pool
 * of daemon threads. enqueue adds an item to WAITING and calls schedule. schedule sorts the list
 * and starts each item whose job has fewer running items than its threadnum, counting it in
 * RUNNING. finished lowers that count and schedules again. WAITING, RUNNING and the client are
 * guarded by the class lock, which every public method takes, so schedule always runs under it.
 */
package com.dev.downloader;

import com.dev.downloader.interceptor.OrbitClientDns;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.plugin.XyVodPlugin;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.RealConIpUtil;
import com.dev.downloader.utils.UniBaseUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The HTTP client of all downloads, and the queue of items: each job runs at most "threadnum"
 * items at once; waiting items of the job with the lowest "priority" number go first, then those
 * of the older job.
 */
public class DownloadClient {
    private static OkHttpClient client;
    private static final List<ItemTask> WAITING = new ArrayList<>();
    private static final Map<BaseModel, Integer> RUNNING = new HashMap<>();
    private static final ExecutorService EXECUTOR;

    static {
        final AtomicInteger count = new AtomicInteger();
        // Daemon threads do not keep the process alive; the counter only gives each thread its own
        // name, orbit-dl-1, orbit-dl-2 and so on.
        EXECUTOR = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "orbit-dl-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Lower priority numbers come first; on a tie, lower group order comes first, and List.sort is
     * stable, so equal items keep their enqueue order.
     */
    private static final Comparator<ItemTask> ORDER = (a, b) -> {
        int byPriority = Integer.compare(a.downFile.base.priority, b.downFile.base.priority);
        return byPriority != 0 ? byPriority : Integer.compare(order(a), order(b));
    };

    public static synchronized OkHttpClient getClient(BaseModel base) {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .dns(OrbitClientDns.instance)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .eventListenerFactory(RealConIpUtil.FACTORY)
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        // Requests tagged with a DownFile are handed to the plugin's interceptor;
                        // untagged ones go straight on.
                        DownFile downFile = request.tag(DownFile.class);
                        return downFile == null ? chain.proceed(request) : XyVodPlugin.getInstance().intercept(chain, downFile);
                    })
                    .addNetworkInterceptor(chain -> {
                        Response response = chain.proceed(chain.request());
                        // Runs for every network response, so each server reply feeds its Date
                        // header to UniBaseUtil, which gets null when the header is absent or
                        // unparsable.
                        UniBaseUtil.onServerDate(response.headers().getDate("Date"));
                        return response;
                    })
                    .build();
        }
        return client;
    }

    public static synchronized void enqueue(ItemTask task) {
        WAITING.add(task);
        schedule();
    }

    /** An item's run is over (done, failed, canceled or waiting for a retry). */
    public static synchronized void finished(ItemTask task) {
        BaseModel base = task.downFile.base;
        Integer running = RUNNING.get(base);
        // A count of 1 is removed rather than set to 0, so RUNNING only holds jobs with items in
        // flight.
        if (running != null && running > 1) {
            RUNNING.put(base, running - 1);
        } else {
            RUNNING.remove(base);
        }
        schedule();
    }

    /** Drops the job's waiting items. */
    public static synchronized void clearQueue(BaseModel base) {
        for (Iterator<ItemTask> it = WAITING.iterator(); it.hasNext(); ) {
            // Matched by identity, not equals; items already running are not touched.
            if (it.next().downFile.base == base) {
                it.remove();
            }
        }
    }

    private static void schedule() {
        WAITING.sort(ORDER);
        // A job at its limit is skipped, not a stop: later items of other jobs can still start.
        // Example: threadnum 2 and job A with three waiting and none running; the first two start,
        // RUNNING holds 2, and the third waits for a finished call.
        for (Iterator<ItemTask> it = WAITING.iterator(); it.hasNext(); ) {
            ItemTask task = it.next();
            BaseModel base = task.downFile.base;
            Integer running = RUNNING.get(base);
            int n = running == null ? 0 : running;
            if (n < base.threadnum) {
                it.remove();
                RUNNING.put(base, n + 1);
                // Runs under the class lock, so a task that calls finished on its own thread waits
                // until this loop ends.
                EXECUTOR.execute(task);
            }
        }
    }

    private static int order(ItemTask task) {
        GroupTask group = task.groupRef.get();
        // An item whose group is gone sorts as order 0, ahead of other jobs of the same priority.
        return group == null ? 0 : group.order;
    }
}
