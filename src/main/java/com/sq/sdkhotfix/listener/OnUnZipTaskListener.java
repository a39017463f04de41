/*
 * Callbacks for the standalone unzip started by PatchUnzipper.unZipPatchPkg.
 */
package com.sq.sdkhotfix.listener;

/**
 * 单独解压任务回调
 */
public interface OnUnZipTaskListener {
    void onUnZipError(String msg);

    void onUnZipStart(String fullPath, String savePath);

    void onUnzipFinish(String fullPath, String savePath, boolean isSuccess, Throwable throwable);
}
