/*
 * Settings for one download, read by DownloadRunnable. The url, the path, the constructor md5 and
 * the listener are fixed, and the rest are set before the task is executed. fastDownloadByCheckSum
 * and exception are written by the worker thread and are volatile, so other threads see the latest
 * value.
 */
package com.sq.sdkhotfix.download;

import java.net.Proxy;
import java.util.Map;

/**
 * 下载任务：地址、保存路径、校验 md5 与网络、重试设置
 */
public class DownloadTask {
    /**
     * Fallback md5, used when targetFileMd5 is unset.
     */
    public final String checkSumMd5;
    public final String url;
    public final String targetFilePath;
    public final DownloadListener listener;

    /**
     * Extra attempts after the first one, ignored unless retryEnabled is true.
     */
    public int retryCount;
    public boolean retryEnabled;
    /**
     * 两次重试之间的间隔，毫秒
     */
    public long retryInterval;
    /**
     * When true, SslConfigurator is applied to HTTPS connections.
     */
    public boolean sslVerify = true;
    public Proxy proxy;
    /**
     * Both timeouts are in milliseconds, 30 seconds by default.
     */
    public int connectTimeout = 30 * 1000;
    public int readTimeout = 30 * 1000;
    public Map<String, String> headers;
    /**
     * 保留未下完的临时文件，下次从断点续传
     */
    public boolean saveRecord;
    /**
     * Takes precedence over checkSumMd5 when non-empty.
     */
    public String targetFileMd5;
    /**
     * 目标文件已存在且 md5 一致时不再下载
     */
    public boolean enableFastDownload;
    /**
     * Set to true when the existing target already matched and no download took place.
     */
    public volatile boolean fastDownloadByCheckSum;
    public volatile Throwable exception;

    public DownloadTask(String checkSumMd5, String url, String targetFilePath, DownloadListener listener) {
        this.checkSumMd5 = checkSumMd5;
        this.url = url;
        this.targetFilePath = targetFilePath;
        this.listener = listener;
    }

    /**
     * Static setter with the same effect as assigning retryEnabled directly.
     */
    public static void setRetryEnabled(DownloadTask task, boolean enabled) {
        task.retryEnabled = enabled;
    }

    /**
     * 同一地址下载到同一文件视为同一任务
     */
    public String getDownloadTag() {
        // For example, URL u and path /d/p.jar give the tag "u->/d/p.jar".
        return url + "->" + targetFilePath;
    }

    /**
     * 校验用的 md5：targetFileMd5，未设时为构造时的 checkSumMd5
     */
    public String getExpectedMd5() {
        // An empty targetFileMd5 counts as unset, the same as null.
        return targetFileMd5 != null && !targetFileMd5.isEmpty() ? targetFileMd5 : checkSumMd5;
    }

    public String getUrl() {
        return url;
    }

    public String getTargetFilePath() {
        return targetFilePath;
    }

    public boolean isFastDownloadByCheckSum() {
        return fastDownloadByCheckSum;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setSslVerify(boolean sslVerify) {
        this.sslVerify = sslVerify;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setSaveRecord(boolean saveRecord) {
        this.saveRecord = saveRecord;
    }

    public void setTargetFileMd5(String targetFileMd5) {
        this.targetFileMd5 = targetFileMd5;
    }

    public void setEnableFastDownload(boolean enableFastDownload) {
        this.enableFastDownload = enableFastDownload;
    }

    @Override
    public String toString() {
        return "DownloadTask{url='" + url + "', targetFilePath='" + targetFilePath + "', md5='" + getExpectedMd5()
                + "', retryCount=" + retryCount + ", fastDownloadByCheckSum=" + fastDownloadByCheckSum + '}';
    }
}
