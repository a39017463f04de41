/*
 * Downloads a hotfix patch archive and unpacks it into a per-config folder under the app's files
 * directory, keeping a backup so a failed unzip can be rolled back. startPatch posts
 * downloadPatch, which checks the URL and MD5 and hands a DownloadTask built by createDownloadTask
 * to DownloadManager. That task's listener calls unzipPatch on success; doUnzipPatch then backs
 * up, records the name, unzips, and either restores or deletes the backup. A single
 * PatchTaskResult carries the download task, paths and final exception across all these callbacks,
 * and any failure lands in it before onTaskEnd. unzipPatchPkg runs the same backup, unzip and
 * rollback steps for an archive already on disk, reporting to an OnUnZipTaskListener instead.
 */
package com.sq.sdkhotfix.handler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.sq.base.pub.PubUtils;
import com.sq.sdkhotfix.bean.PatchTaskParam;
import com.sq.sdkhotfix.bean.PatchTaskResult;
import com.sq.sdkhotfix.download.DownloadExecutor;
import com.sq.sdkhotfix.download.DownloadListener;
import com.sq.sdkhotfix.download.DownloadManager;
import com.sq.sdkhotfix.download.DownloadTask;
import com.sq.sdkhotfix.download.util.FileUtils;
import com.sq.sdkhotfix.download.util.ZipUtils;
import com.sq.sdkhotfix.listener.OnGetPatchTaskListener;
import com.sq.sdkhotfix.listener.OnUnZipTaskListener;

import java.io.File;
import java.net.MalformedURLException;

/**
 * 补丁任务处理器
 */
public class PatchTaskHandler {

    public static PatchTaskHandler instance;

    /**
     * 获取临时补丁目录
     * <p>
     * 用于解压失败情况下回滚补丁目录
     *
     * @param configName 配置名称
     * @return 临时补丁目录
     */
    public final File getTempPatchDir(String configName) {
        // Reads the context from HotfixManager rather than a parameter, so HotfixManager must
        // already hold appContext before any backup, restore or cleanup. The backup sits beside
        // the patch folder: <filesDir>/game becomes <filesDir>/game_tmp.
        Context context = HotfixManager.getInstance().appContext;
        File patchDir = getPatchDir(context, configName);
        return new File(patchDir.getAbsolutePath() + "_tmp");
    }

    public final void startPatch(Context context, String name, PatchTaskParam patchTaskParam, final OnGetPatchTaskListener listener) {
        try {
            // Both managers are touched on the caller's thread before the work is posted, so
            // init(context) has set the appContext that the later path helpers read.
            DownloadManager.getInstance();
            HotfixManager.getInstance().init(context);
            // The download runs inside PubUtils.post, so startPatch returns before any listener
            // callback. Exceptions caught below are only printed and never reach the listener.
            PubUtils.post(() -> downloadPatch(patchTaskParam, context, name, listener));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the live patch folder into the _tmp folder and returns the copy's result, or false on
     * any exception.
     */
    public final boolean backupPatchDir(String name) {
        try {
            File tempPatchDir = getTempPatchDir(name);
            // Clearing first keeps files from an earlier backup out of this one.
            FileUtils.clearDir(tempPatchDir);
            // An empty backup stands for "no patch yet", so a failed first unzip rolls back to empty.
            FileUtils.makeDirs(tempPatchDir);
            Context context = HotfixManager.getInstance().appContext;
            File patchDir = getPatchDir(context, name);
            return FileUtils.copyDir(patchDir, tempPatchDir, null, false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void restorePatchDir(String name) {
        try {
            File tempPatchDir = getTempPatchDir(name);
            Context context = HotfixManager.getInstance().appContext;
            File patchDir = getPatchDir(context, name);
            // Without a backup (a failure before backupPatchDir) the installed patch stays as it is.
            if (!tempPatchDir.isDirectory()) {
                return;
            }
            // The live folder is emptied before copying back, so files added by the failed unzip
            // are removed rather than mixed with the restored ones. The replace callback logs each
            // overwritten file and returns true for it.
            FileUtils.clearDir(patchDir);
            FileUtils.copyDir(tempPatchDir, patchDir, (src, dst) -> {
                PubUtils.log("cp-sqSdkHotfix", "restorePatchDir onReplace: " + src.getAbsolutePath() + " -> " + dst.getAbsolutePath());
                return true;
            }, false);
            PubUtils.log("cp-sqSdkHotfix", "restorePatchDir success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void cleanBackupPatchDir(String name) {
        try {
            File tempPatchDir = getTempPatchDir(name);
            // Handles both a backup folder and a plain file left at the _tmp path.
            if (tempPatchDir.isDirectory()) {
                FileUtils.deleteDir(tempPatchDir);
            } else {
                FileUtils.deleteFile(tempPatchDir);
            }
            PubUtils.log("cp-sqSdkHotfix", "cleanBackupPatchDir success: " + tempPatchDir.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final File getPatchDir(Context context, String name) {
        // Also the unzip target, so unzipping writes straight into the live folder: name "game"
        // gives <filesDir>/game.
        return new File(context.getFilesDir(), name);
    }

    /**
     * Decorator that logs each callback and forwards it to delegate. A null delegate is allowed,
     * and callbacks are then only logged. Progress is forwarded without logging.
     */
    public static class LoggingListener implements OnGetPatchTaskListener {
        public OnGetPatchTaskListener delegate;

        public LoggingListener(OnGetPatchTaskListener listener) {
            this.delegate = listener;
        }

        @Override
        public void onTaskStart(PatchTaskResult result) {
            Log.d("cp-sqSdkHotfix", "onTaskStart");
            if (this.delegate != null) this.delegate.onTaskStart(result);
        }

        @Override
        public void onDownloadStart(PatchTaskResult result, DownloadTask task) {
            PubUtils.log("cp-sqSdkHotfix", "onDownloadStart", task.getUrl());
            if (this.delegate != null) this.delegate.onDownloadStart(result, task);
        }

        @Override
        public void onDownloadProgress(PatchTaskResult result, DownloadTask task, int progress) {
            if (this.delegate != null) this.delegate.onDownloadProgress(result, task, progress);
        }

        @Override
        public void onDownloadError(PatchTaskResult result, DownloadTask task, Throwable throwable) {
            // Both task and throwable are dereferenced for the log line, so callers must pass them
            // non-null.
            PubUtils.log("cp-sqSdkHotfix", "onDownloadError", task.getUrl(), throwable.getMessage(), "isFastDownload:", task.isFastDownloadByCheckSum());
            if (this.delegate != null) this.delegate.onDownloadError(result, task, throwable);
        }

        @Override
        public void onDownloadFinish(PatchTaskResult result, DownloadTask task, boolean isSuccess) {
            PubUtils.log("cp-sqSdkHotfix", "onDownloadFinish", task.getUrl(), isSuccess, "isFastDownload:", task.isFastDownloadByCheckSum());
            if (this.delegate != null) this.delegate.onDownloadFinish(result, task, isSuccess);
        }

        @Override
        public void onUnZipStart(PatchTaskResult result, String fullPath, String savePath) {
            PubUtils.log("cp-sqSdkHotfix", "onUnZipStart", fullPath, savePath);
            if (this.delegate != null) this.delegate.onUnZipStart(result, fullPath, savePath);
        }

        @Override
        public void onUnzipFinish(PatchTaskResult result, String fullPath, String savePath, Throwable exception) {
            if (exception == null) {
                // On success it logs the entries found in savePath. File.list gives null when
                // savePath is not a directory.
                PubUtils.log("cp-sqSdkHotfix", "onUnzipFinish, sdk patch pkg unzip files：", !TextUtils.isEmpty(savePath) ? new File(savePath).list() : null);
            } else {
                PubUtils.log("cp-sqSdkHotfix", "onUnzipFinish", fullPath, savePath, exception);
            }

            if (this.delegate != null) this.delegate.onUnzipFinish(result, fullPath, savePath, exception);
        }

        @Override
        public void onTaskEnd(PatchTaskResult result) {
            PubUtils.log("cp-sqSdkHotfix", "onTaskEnd end");
            if (this.delegate != null) this.delegate.onTaskEnd(result);
        }
    }

    /**
     * The result is created before anything can fail, so every failure here still reaches
     * onTaskEnd with its exception. onTaskStart fires before validation, so the listener always
     * sees a start before the end. An empty URL throws MalformedURLException; an empty MD5 throws
     * IllegalArgumentException.
     */
    private void downloadPatch(PatchTaskParam param, Context context, String name, OnGetPatchTaskListener listener) {
        Throwable throwable = null;
        PatchTaskResult result = new PatchTaskResult();
        try {
            result.setGetPatchBean(param);
            DownloadTask downloadTask = createDownloadTask(context, name, param, result, listener);
            if (listener != null) {
                listener.onTaskStart(result);
            }
            if (TextUtils.isEmpty(param.getDownloadUrl())) {
                throw new MalformedURLException("download patch url is empty!");
            } else if (TextUtils.isEmpty(param.getFileMd5())) {
                throw new IllegalArgumentException("download patch pkg md5 is empty!");
            } else {
                DownloadManager.getInstance().startDownload(downloadTask);
            }
        } catch (Exception e) {
            throwable = e;
            e.printStackTrace();
        }

        // Only the failing path ends the task here. On success the end is reported later from the
        // download listener's onFinish.
        if (throwable != null) {
            result.setFinalException(throwable);
            notifyTaskEnd(result, listener);
        }
    }

    public final DownloadTask createDownloadTask(Context context, String name, PatchTaskParam patchTaskParam, PatchTaskResult result, OnGetPatchTaskListener listener) {
        // URL and MD5 come from the bean that downloadPatch stored in result, while the retry
        // settings come from patchTaskParam. The file is saved as
        // <cacheDir>/sdk_patch_download/<fileName>, and the MD5 is used as the name when none can
        // be guessed from the URL.
        PatchTaskParam getPatchBean = result.getGetPatchBean();
        final String url = getPatchBean.getDownloadUrl();
        final String checkSumMd5 = getPatchBean.getFileMd5();
        String fileName = URLUtil.guessFileName(url, "", "");
        if (TextUtils.isEmpty(fileName)) {
            fileName = getPatchBean.getFileMd5();
        }
        File fileDir;
        String pathTemp = null;
        if (!TextUtils.isEmpty(pathTemp)) {
            fileDir = new File(pathTemp);
        } else {
            fileDir = context.getCacheDir();
            fileDir = new File(fileDir, "sdk_patch_download");
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
        }

        String savePath = new File(fileDir, fileName).getAbsolutePath();

        //下载重试次数
        final int retryCount = patchTaskParam.getDownloadRetryCount();
        //下载重试间隔
        long dlRetryInterval = patchTaskParam.getDownloadRetryInterval();
        // Clamps non-positive intervals: -500 becomes 0 and 2000 stays 2000.
        final long retryInterval = dlRetryInterval <= 0 ? 0L : dlRetryInterval;
        final String targetFileMd5 = getPatchBean.getFileMd5();
        // Bridges download events to the patch listener. Start, progress and error are forwarded;
        // cancel and success are only logged. onFinish alone moves the task on: success starts the
        // unzip, and failure stores the task's exception as final and ends the task.
        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onStart(DownloadTask task) {
                if (listener != null) listener.onDownloadStart(result, task);
            }

            @Override
            public void onCancel(DownloadTask task) {
                PubUtils.log("cp-sqSdkHotfix", "onCancel: " + task.getUrl());
            }

            @Override
            public void onSuccess(DownloadTask task) {
                PubUtils.log("cp-sqSdkHotfix", "onSuccess: " + task.getUrl());
            }

            @Override
            public void onProgress(DownloadTask task, int progress) {
                if (listener != null) listener.onDownloadProgress(result, task, progress);
            }

            @Override
            public void onError(DownloadTask task, Throwable error) {
                if (listener != null) listener.onDownloadError(result, task, error);
            }

            @Override
            public void onFinish(DownloadTask task, boolean success) {
                if (listener != null) listener.onDownloadFinish(result, task, success);

                if (success) {
                    unzipPatch(context, name, result, listener);
                } else {
                    result.setFinalException(task.getException());
                    notifyTaskEnd(result, listener);
                }
            }
        };

        if (TextUtils.isEmpty(savePath)) {
            String fallbackFileName = URLUtil.guessFileName(url, "", "");
            Context appContext = HotfixManager.getInstance().appContext;
            File cacheDir = appContext.getCacheDir();
            if (!cacheDir.exists()) {
                try {
                    cacheDir.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String downloadDir = cacheDir.getAbsoluteFile() + "/download";
            savePath = new File(downloadDir, fallbackFileName).getAbsolutePath();
        }

        // The same file MD5 is passed here as the checksum and below as the target MD5.
        DownloadTask downloadTask = new DownloadTask(checkSumMd5, url, savePath, downloadListener);

        downloadTask.setRetryCount(retryCount);
        downloadTask.setSslVerify(true);
        downloadTask.setProxy(null);
        // Connect and read timeouts get the same value, 30 * 1000 = 30000.
        downloadTask.setConnectTimeout(30 * 1000);
        downloadTask.setReadTimeout(30 * 1000);
        downloadTask.setHeaders(null);

        //写入下载记录
        downloadTask.setSaveRecord(true);
        downloadTask.setTargetFileMd5(targetFileMd5);
        //使用快速下载
        downloadTask.setEnableFastDownload(true);

        //开启错误重试，设置重试间隔
        DownloadTask.setRetryEnabled(downloadTask, true);
        downloadTask.retryInterval = retryInterval;

        // Stored so unzipPatch can later read the downloaded file path from the result.
        result.setDownloadTask(downloadTask);

        return downloadTask;
    }

    public final void notifyTaskEnd(PatchTaskResult result, OnGetPatchTaskListener listener) {
        // Handed to DownloadExecutor.execute rather than called on the caller's stack.
        DownloadExecutor.execute(() -> {
            if (listener != null) listener.onTaskEnd(result);
        });
    }

    public final void notifyUnzipFinish(PatchTaskResult result, OnGetPatchTaskListener listener) {
        // Reads the paths and final exception from result, so unzipPatch must have set them first.
        // A null exception means success, and onUnzipFinish is always followed by onTaskEnd in the
        // same task.
        DownloadExecutor.execute(() -> {
            if (listener != null) {
                listener.onUnzipFinish(result, result.getZipFilePath(), result.getUnZipDirPath(), result.getFinalException());
                listener.onTaskEnd(result);
            }
        });
    }

    public final void unzipPatch(Context context, String name, PatchTaskResult result, OnGetPatchTaskListener listener) {
        try {
            DownloadTask downloadTask = result.getDownloadTask();
            // The zip and unzip paths are stored in result before posting, so notifyUnzipFinish
            // can report them whether or not the unzip works.
            String downloadPath = downloadTask.getTargetFilePath();
            File unzipPath = getPatchDir(context, name);
            String unzipPathStr = unzipPath.getAbsolutePath();
            result.setZipFilePath(downloadPath);
            result.setUnZipDirPath(unzipPathStr);
            PubUtils.post(() -> doUnzipPatch(listener, result, downloadPath, unzipPathStr, name));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs in order: notify start, back up, record the name in PatchRecordStore, unzip over the
     * live folder. An exception from any step, including the listener, routes to restore. The
     * backup is the only rollback, because the unzip writes into the live patch folder.
     */
    private void doUnzipPatch(OnGetPatchTaskListener listener, PatchTaskResult result, String fullPath, String unzipPath, String name) {
        Throwable throwable = null;

        try {
            if (listener != null) listener.onUnZipStart(result, fullPath, unzipPath);
            //备份原始补丁目录
            this.backupPatchDir(name);
            PatchRecordStore.getInstance().record(name);
            //解压补丁包
            ZipUtils.unzip(fullPath, unzipPath);
        } catch (Exception e) {
            throwable = e;
            PubUtils.error("cp-sqSdkHotfix", "executeUnZipPatchPkgTask: ", throwable);
        }

        // Success deletes the backup; failure copies it back over the live folder.
        if (throwable != null) {
            //恢复原始补丁目录
            this.restorePatchDir(name);
        } else {
            //清除临时补丁目录
            this.cleanBackupPatchDir(name);
        }

        if (throwable != null) {
            result.setFinalException(throwable);
        }

        // Runs on both paths, so the listener always gets onUnzipFinish and onTaskEnd, with a
        // final exception only when something failed.
        this.notifyUnzipFinish(result, listener);
    }

    /**
     * 单独的解压任务
     *
     * @param context       上下文
     * @param name          配置名称
     * @param fullPath      补丁包路径
     * @param unzipListener 解压回调
     */
    public void unzipPatchPkg(Context context, String name, String fullPath, OnUnZipTaskListener unzipListener) {
        // A null context or empty name reports onUnZipError plus a warning, and nothing is
        // unzipped. Unlike startPatch this path never calls HotfixManager.init, so the backup
        // helpers depend on an earlier init.
        if (context == null) {
            if (unzipListener != null) {
                unzipListener.onUnZipError("context is null");
            }
            PubUtils.warn("executeUnZipPatchPkgTask: context is null");
        } else if (TextUtils.isEmpty(name)) {
            if (unzipListener != null) {
                unzipListener.onUnZipError("configName is Empty");
            }
            PubUtils.warn("executeUnZipPatchPkgTask: configName is Empty");
        } else {
            try {
                File unzipPath = getPatchDir(context, name);
                String unzipPathStr = unzipPath.getAbsolutePath();
                PubUtils.post(() -> doUnzipPkg(unzipListener, fullPath, unzipPathStr, name));
            } catch (Exception e) {
                e.printStackTrace();
                if (unzipListener != null) {
                    unzipListener.onUnZipError("executeUnZipPatchPkgTask: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Same backup, unzip and rollback sequence as doUnzipPatch, but success is a flag set only
     * after unzip returns. If unzip throws, isSuccess stays false, the restore runs and the
     * listener gets onUnzipFinish(false, exception). No task-end callback exists on this path.
     */
    private void doUnzipPkg(OnUnZipTaskListener unzipListener, String fullPath, String unzipPath, String name) {
        boolean isSuccess = false;
        Throwable throwable = null;

        try {
            if (unzipListener != null) {
                unzipListener.onUnZipStart(fullPath, unzipPath);
            }
            //备份原始补丁目录
            this.backupPatchDir(name);
            PatchRecordStore.getInstance().record(name);
            //解压补丁包
            ZipUtils.unzip(fullPath, unzipPath);
            isSuccess = true;
        } catch (Exception e) {
            throwable = e;
            PubUtils.error("cp-sqSdkHotfix", "executeUnZipPatchPkgTask: ", throwable);
        }

        if (throwable != null) {
            //恢复原始补丁目录
            this.restorePatchDir(name);
        } else {
            //清除临时补丁目录
            this.cleanBackupPatchDir(name);
        }

        if (unzipListener != null) {
            unzipListener.onUnzipFinish(fullPath, unzipPath, isSuccess, throwable);
        }
    }

}
