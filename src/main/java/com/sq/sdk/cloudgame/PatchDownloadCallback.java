/*
 * Listens to the stages of one hotfix patch task and reports only two kinds of outcome: download
 * errors and unzip results. The other stages are only logged at debug level. Each report copies
 * the SDK bundle given at construction, adds a code and a result text, and sends it with the user
 * id to SdkPatchUpgradeHelper.traceHotFix.
 */
package com.sq.sdk.cloudgame;

import android.os.Bundle;

import com.sq.sdkhotfix.bean.PatchTaskResult;
import com.sq.sdkhotfix.download.DownloadTask;
import com.sq.sdkhotfix.listener.OnGetPatchTaskListener;

/**
 * 补丁下载与解压的结果，通过 SdkPatchUpgradeHelper.traceHotFix 上报（code 200 成功，400 失败）。
 */
public class PatchDownloadCallback implements OnGetPatchTaskListener {
    private static final String TAG = "cp-sqSdkHotfix";
    /**
     * Base fields for every report; trace copies it first, so this bundle itself is never changed.
     */
    private final Bundle sdkBundle;
    private final String userId;

    public PatchDownloadCallback(Bundle sdkBundle, String userId) {
        this.sdkBundle = sdkBundle;
        this.userId = userId;
    }

    private void trace(int code, String msg) {
        // Copying keeps the code and result keys out of the shared sdkBundle, so one report's
        // values cannot carry into the next.
        Bundle bundle = new Bundle(sdkBundle);
        bundle.putInt("code", code);
        bundle.putString("result", msg);
        SdkPatchUpgradeHelper.traceHotFix(bundle, msg, userId);
    }

    @Override
    public void onTaskStart(PatchTaskResult result) {
        Log.d(TAG, "patch task start");
    }

    @Override
    public void onDownloadStart(PatchTaskResult result, DownloadTask task) {
        Log.d(TAG, "patch download start");
    }

    /**
     * Progress is ignored: nothing is logged or reported for each step.
     */
    @Override
    public void onDownloadProgress(PatchTaskResult result, DownloadTask task, int progress) {
    }

    @Override
    public void onDownloadError(PatchTaskResult result, DownloadTask task, Throwable throwable) {
        // A null throwable gives an empty reason, so the text is just "patch download error: ".
        trace(400, "patch download error: " + (throwable == null ? "" : throwable.getMessage()));
    }

    @Override
    public void onDownloadFinish(PatchTaskResult result, DownloadTask task, boolean isSuccess) {
        // A failed download (isSuccess false) is only logged here; no report leaves this method.
        Log.d(TAG, "patch download finish " + isSuccess);
    }

    @Override
    public void onUnZipStart(PatchTaskResult result, String fullPath, String savePath) {
        Log.d(TAG, "patch unzip start " + savePath);
    }

    @Override
    public void onUnzipFinish(PatchTaskResult result, String fullPath, String savePath, Throwable exception) {
        // A null exception means the unzip finished, which counts as installed (code 200); any
        // exception is reported as 400 with its message.
        if (exception == null) {
            trace(200, "patch installed, effective after restart");
        } else {
            trace(400, "patch unzip error: " + exception.getMessage());
        }
    }

    @Override
    public void onTaskEnd(PatchTaskResult result) {
        Log.d(TAG, "patch task end");
    }
}
