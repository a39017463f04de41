/*
 * Thread-safe list of the tasks currently running. DownloadRunnable adds a task when it starts and
 * removes it in its finally block.
 */
package com.sq.sdkhotfix.download;

import java.util.ArrayList;
import java.util.List;

/**
 * 正在下载的任务，按开始顺序
 */
public class DownloadQueue {
    private final List<DownloadTask> tasks = new ArrayList<>();

    public synchronized void add(DownloadTask task) {
        tasks.add(task);
    }

    public synchronized void remove(DownloadTask task) {
        // DownloadTask does not override equals, so only the same instance is removed.
        tasks.remove(task);
    }

    public synchronized int size() {
        return tasks.size();
    }
}
