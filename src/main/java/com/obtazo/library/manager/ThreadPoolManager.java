package com.obtazo.library.manager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The app's shared thread pools: an unbounded cached pool for background work (its tasks may
 * wait on HTTP futures), a separate pool for HTTP calls and one for file downloads.
 */
public final class ThreadPoolManager {
    private static final ExecutorService CACHE_POOL = Executors.newCachedThreadPool();
    private static final ExecutorService HTTP_POOL = Executors.newFixedThreadPool(5);
    private static final ExecutorService DOWNLOAD_POOL = Executors.newFixedThreadPool(3);

    private ThreadPoolManager() {
    }

    public static void cacheExecute(Runnable runnable) {
        CACHE_POOL.execute(runnable);
    }

    public static <T> Future<T> httpSubmit(Callable<T> callable) {
        return HTTP_POOL.submit(callable);
    }

    public static void downloadExecute(Runnable runnable) {
        DOWNLOAD_POOL.execute(runnable);
    }
}
