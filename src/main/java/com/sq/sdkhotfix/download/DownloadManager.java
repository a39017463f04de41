/*
 * Process-wide download coordinator. startDownload clears the task's earlier error and submits a
 * DownloadRunnable to the executor only when the task's tag has no entry in downloadTasks. A tag
 * already present, for this task object or another, is only logged. The task is returned in every
 * case.
 */
package com.sq.sdkhotfix.download;

import android.os.Handler;
import android.os.Looper;

import com.sq.base.pub.BaseUtils;
import com.sq.sdkhotfix.download.util.DownloadExecutor;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Description: 下载管理器
 */
public class DownloadManager {
    public static final String TAG = "SUnionSdkRR";
    public static DownloadManager instance;
    /**
     * Keyed by download tag; startDownload only reads it, so any entry under a tag blocks a new
     * start for that tag.
     */
    public ConcurrentHashMap<String, DownloadTask> downloadTasks = new ConcurrentHashMap();
    public DownloadQueue queue = new DownloadQueue();
    public DownloadExecutor executor = new DownloadExecutor();
    public Handler mainHandler;

    public DownloadManager() {
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public DownloadTask startDownload(DownloadTask task) {
        // Cleared first so an error from an earlier run is not reported again; a failed submit
        // below sets it anew.
        task.setException(null);
        String downloadTaskTag = task.getDownloadTag();
        DownloadTask runningTask = DownloadManager.getInstance().downloadTasks.get(downloadTaskTag);
        if (runningTask == null) {
            try {
                executor.execute(new DownloadRunnable(task));
            } catch (Throwable e) {
                task.setException(e);
                e.printStackTrace();
            }

        } else if (runningTask == task) {
            String msgInfo = "ignore start download, because downloadTask is already on memory, taskTag:" + task.getDownloadTag();
            BaseUtils.log(TAG, msgInfo);
        } else {
            String msgInfo = "ignore start download, because this downloadTaskTag is exist:" + task.getDownloadTag();
            BaseUtils.log(TAG, msgInfo);
        }
        return task;
    }
}
