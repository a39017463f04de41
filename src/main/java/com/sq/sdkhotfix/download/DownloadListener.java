/*
 * Callbacks for one DownloadTask. DownloadRunnable posts each one through DownloadManager's
 * main-thread handler, and onError may fire once per failed attempt.
 */
package com.sq.sdkhotfix.download;

/**
 * 下载回调，在主线程执行
 */
public interface DownloadListener {
    void onStart(DownloadTask task);

    void onCancel(DownloadTask task);

    void onSuccess(DownloadTask task);

    void onProgress(DownloadTask task, int progress);

    void onError(DownloadTask task, Throwable error);

    void onFinish(DownloadTask task, boolean success);
}
