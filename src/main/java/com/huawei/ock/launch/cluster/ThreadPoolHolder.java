package com.huawei.ock.launch.cluster;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the shared background thread pool
 */
public class ThreadPoolHolder {   

    /**
     * Thread pool size for background tasks
     */
    private static final int POOL_SIZE = 8;
    private static final String BACKGROUND_THREAD_NAME = "background-work";

    /**
     * Fixed at 8 threads with an unbounded queue, so submissions queue rather than being rejected
     * until shutdown. The keep-alive has no effect because core and max sizes are equal.
     */
    private static final ExecutorService backgroundExecutor = new ThreadPoolExecutor(
            POOL_SIZE, POOL_SIZE, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            new CustomThreadPoolFactory(BACKGROUND_THREAD_NAME)
    );

    public static ExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }

    /**
     * let submitted tasks finish and accept no new ones
     */
    public static void shutdown() {
        // Queued tasks still run; later submits are rejected. This is static, so it is permanent
        // for the class.
        backgroundExecutor.shutdown();
    }
}
