/*
 * Stage callbacks of one patch task. Every call carries the task's PatchTaskResult, and the
 * download calls also carry the DownloadTask. Download success is reported as a boolean flag,
 * while download errors and the end of unzipping hand over a Throwable.
 */
package com.sq.sdkhotfix.listener;

import com.sq.sdkhotfix.bean.PatchTaskResult;
import com.sq.sdkhotfix.download.DownloadTask;

/**
 * 补丁任务（下载、校验、解压）各阶段回调
 */
public interface OnGetPatchTaskListener {
    void onTaskStart(PatchTaskResult result);

    void onDownloadStart(PatchTaskResult result, DownloadTask task);

    void onDownloadProgress(PatchTaskResult result, DownloadTask task, int progress);

    void onDownloadError(PatchTaskResult result, DownloadTask task, Throwable throwable);

    void onDownloadFinish(PatchTaskResult result, DownloadTask task, boolean isSuccess);

    void onUnZipStart(PatchTaskResult result, String fullPath, String savePath);

    void onUnzipFinish(PatchTaskResult result, String fullPath, String savePath, Throwable exception);

    void onTaskEnd(PatchTaskResult result);
}
