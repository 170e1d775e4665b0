/*
 * Holds one shared thread pool for BackgroundTask instances. getInstance creates it on first use,
 * and execute passes each task to the pool. The task's own run() then handles state and posts
 * callbacks to the main thread.
 */
package com.netease.ntunisdk.unifix.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    public static final int CORE_POOL_SIZE = 1;
    public static final int MAX_POOL_SIZE = 8;

    public final ExecutorService executor;

    public static TaskExecutor instance;

    public TaskExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    // ThreadPoolExecutor starts threads beyond the core size only when its queue
                    // refuses a task. The LinkedBlockingQueue has no bound here, so in practice
                    // tasks run one at a time on a single thread, and MAX_POOL_SIZE and the
                    // 10-second keep-alive have no effect.
                    instance = new TaskExecutor(
                            new ThreadPoolExecutor(
                                    CORE_POOL_SIZE, // core pool size
                                    MAX_POOL_SIZE, // maximum pool size
                                    10L, // keep alive time in seconds
                                    TimeUnit.SECONDS,
                                    new LinkedBlockingQueue<>()
                            )
                    );
                }
            }
        }
        return instance;
    }

    /**
     * Tasks queue in submission order behind any task that is still running.
     */
    public <T> void execute(BackgroundTask<T> task) {
        executor.execute(task);
    }
}
