package com.sq.sdkhotfix.download.util;

/**
 * DownloadManager's handle on the shared pool of com.sq.sdkhotfix.download.DownloadExecutor.
 */
public class DownloadExecutor {
    public void execute(Runnable runnable) {
        com.sq.sdkhotfix.download.DownloadExecutor.execute(runnable);
    }
}
