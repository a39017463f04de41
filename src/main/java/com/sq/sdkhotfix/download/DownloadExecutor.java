/*
 * Shared cached thread pool behind the static execute method. Threads are made on demand, reused
 * while idle, and named for logs.
 */
package com.sq.sdkhotfix.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 热修复模块的后台线程池（下载、解压、so 加载与回调）
 */
public class DownloadExecutor {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "sq-hotfix-worker");
        // Daemon threads do not keep the process from exiting.
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }
}
