/*
 * Runs tasks on one shared pool of at most four daemon threads. Extra tasks wait in an unbounded
 * FIFO queue, so while the pool is running, execute does not reject a task.
 */
package com.cylara.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// The SDK's background threads: a cached pool of daemon threads that end after 60 s idle.
public final class TaskExecutor
{
    private static final TaskExecutor INSTANCE = new TaskExecutor();
    private final ExecutorService pool;

    private TaskExecutor()
    {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "sdk-task-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        // Even core threads end after 60 s without work; a later execute starts new ones, numbered
        // on from the same counter.
        executor.allowCoreThreadTimeOut(true);
        pool = executor;
    }

    public static TaskExecutor getInstance()
    {
        return INSTANCE;
    }

    public void execute(Runnable task)
    {
        pool.execute(task);
    }
}
