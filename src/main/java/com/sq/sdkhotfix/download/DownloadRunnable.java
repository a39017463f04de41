/*
 * Runs one DownloadTask on a worker thread. While it runs, the task is listed in DownloadManager's
 * downloadTasks and queue, and it is taken out again in finally. When fast download is on, a
 * target whose md5 already matches is accepted without network access; otherwise download() is
 * tried up to the allowed number of times. The listener gets onStart first, then onProgress and
 * onError as they happen, then onSuccess if the download worked, and onFinish always last.
 */
package com.sq.sdkhotfix.download;

import com.sq.api.core.ssl.SslConfigurator;
import com.sq.base.pub.BaseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * 执行一个下载任务：HTTP 下载到临时文件、校验 md5、改名为目标文件，失败按任务设置重试。
 * 回调经 DownloadManager 的主线程 Handler 发出。
 */
public class DownloadRunnable implements Runnable {
    public static final String TAG = DownloadManager.TAG;
    public final DownloadTask task;

    public DownloadRunnable(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        DownloadManager manager = DownloadManager.getInstance();
        // The entry is keyed by getDownloadTag, which is the URL plus the target path.
        manager.downloadTasks.put(task.getDownloadTag(), task);
        manager.queue.add(task);
        boolean success = false;
        try {
            post(() -> task.listener.onStart(task));
            File target = new File(task.getTargetFilePath());
            // md5 reads the whole existing file. If it throws an IOException, the retries are
            // skipped and the run ends in the outer catch with success false.
            if (task.enableFastDownload && target.isFile() && md5(target).equalsIgnoreCase(task.getExpectedMd5())) {
                // 目标文件已是这个版本
                task.fastDownloadByCheckSum = true;
                success = true;
            } else {
                // retryCount counts extra attempts. Enabled with retryCount 2 gives 3 attempts, a
                // negative count gives 1, and disabled gives 1.
                int attempts = task.retryEnabled ? Math.max(0, task.retryCount) + 1 : 1;
                for (int i = 0; i < attempts && !success; i++) {
                    try {
                        download(target);
                        success = true;
                    } catch (Exception e) {
                        BaseUtils.log(TAG, "download fail " + (i + 1) + "/" + attempts + " " + task.getUrl() + " " + e);
                        // The last failure stays on the task unless a later attempt succeeds,
                        // which clears it below.
                        task.setException(e);
                        post(() -> task.listener.onError(task, e));
                        // There is no sleep after the final attempt, and an interval of 0 or less
                        // retries at once.
                        if (i + 1 < attempts && task.retryInterval > 0) {
                            Thread.sleep(task.retryInterval);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // interrupted while waiting to retry, or the existing file could not be read
            task.setException(e);
        } finally {
            // The task is unregistered before onSuccess and onFinish are posted.
            manager.downloadTasks.remove(task.getDownloadTag());
            manager.queue.remove(task);
        }
        if (success) {
            task.setException(null);
            post(() -> task.listener.onSuccess(task));
        }
        final boolean result = success;
        // success is copied to a final local because the lambda cannot capture a reassigned
        // variable.
        post(() -> task.listener.onFinish(task, result));
    }

    private void post(Runnable callback) {
        // Without a listener nothing is posted, and every callback lambda dereferences
        // task.listener.
        if (task.listener != null) {
            DownloadManager.getInstance().mainHandler.post(callback);
        }
    }

    /**
     * 下载到 target.tmp（保存记录时保留它以便续传），md5 一致后改名为 target
     */
    private void download(File target) throws IOException {
        // The .tmp sibling keeps a partial file from ever being taken for the finished target.
        File tmp = new File(target.getAbsolutePath() + ".tmp");
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("mkdirs fail " + parent);
        }
        // Without saveRecord any leftover partial file is removed, so the offset below is 0 and
        // the download starts fresh.
        if (!task.saveRecord && tmp.exists() && !tmp.delete()) {
            throw new IOException("delete fail " + tmp);
        }
        // length() is 0 when tmp does not exist, so no Range header is sent.
        long offset = tmp.length();
        URL url = new URL(task.getUrl());
        HttpURLConnection connection = (HttpURLConnection) (task.proxy != null ? url.openConnection(task.proxy) : url.openConnection());
        try {
            if (task.sslVerify && connection instanceof HttpsURLConnection) {
                // Only HTTPS connections are configured, so plain HTTP skips this even with
                // sslVerify on.
                SslConfigurator.getInstance().configure((HttpsURLConnection) connection);
            }
            connection.setConnectTimeout(task.connectTimeout);
            connection.setReadTimeout(task.readTimeout);
            if (task.headers != null) {
                for (Map.Entry<String, String> header : task.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            // The download resumes only when a Range was sent and the server answered 206. A 200
            // reply to a Range request carries the full body, so offset is reset and tmp is
            // overwritten instead of appended to.
            boolean append = offset > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            if (code != HttpURLConnection.HTTP_OK && !append) {
                if (offset > 0 && code == 416) {
                    // 416 Range Not Satisfiable: the saved part cannot be resumed, start over next time
                    tmp.delete();
                }
                throw new IOException("http code " + code + " " + task.getUrl());
            }
            if (!append) {
                offset = 0;
            }
            long length = connection.getContentLengthLong();
            // The total counts the bytes already on disk. An offset of 500 plus a 1500-byte body
            // gives 2000, so after 500 more bytes progress is 50. An unknown length (-1) turns
            // progress off.
            long total = length > 0 ? offset + length : -1;
            int lastProgress = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp, append)) {
                byte[] buffer = new byte[64 * 1024];
                long done = offset;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int progress = total > 0 ? (int) (done * 100 / total) : -1;
                    // Progress is posted only when the whole percentage changes, not for every
                    // buffer.
                    if (progress != lastProgress && progress >= 0) {
                        lastProgress = progress;
                        // progress is effectively final here, since the loop declares it anew on
                        // each pass.
                        post(() -> task.listener.onProgress(task, progress));
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        // The md5 covers the whole tmp file, including any resumed prefix.
        String md5 = md5(tmp);
        if (!md5.equalsIgnoreCase(task.getExpectedMd5())) {
            // A mismatching file is deleted, so the next attempt or run does not resume from bad
            // bytes.
            tmp.delete();
            throw new IOException("md5 check fail, expected " + task.getExpectedMd5() + " but was " + md5);
        }
        // The old target is deleted first because renameTo can fail when the destination exists.
        if ((target.exists() && !target.delete()) || !tmp.renameTo(target)) {
            throw new IOException("rename fail " + tmp + " -> " + target);
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the file; callers compare it ignoring case.
     */
    public static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps the leading zero, so byte 0x0a becomes "0a" and not "a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this wrap only satisfies the checked
            // exception.
            throw new IOException(e);
        }
    }
}
