/*
 * Inputs for one patch download: the URL, the expected file MD5, and how many times and how far
 * apart to retry. The constructor fills all four, setters can change them later, and toString
 * lists them for logging.
 */
package com.sq.sdkhotfix.bean;

public class PatchTaskParam {
    private String downloadUrl; //url地址
    private String fileMd5; //md5
    private int downloadRetryCount;
    private long downloadRetryInterval;

    /**
     * No checks are made: null strings and negative retry values are kept exactly as passed.
     */
    public PatchTaskParam(String downloadUrl, String fileMd5, int downloadRetryCount, long downloadRetryInterval){
        this.downloadUrl = downloadUrl;
        this.fileMd5 = fileMd5;
        this.downloadRetryCount = downloadRetryCount;
        this.downloadRetryInterval = downloadRetryInterval;
    }

    public int getDownloadRetryCount() {
        return downloadRetryCount;
    }
    public long getDownloadRetryInterval() {
        return downloadRetryInterval;
    }
    public String getDownloadUrl() {
        return downloadUrl;
    }
    public String getFileMd5() {
        return fileMd5;
    }
    public void setDownloadRetryCount(int downloadRetryCount) {
        this.downloadRetryCount = downloadRetryCount;
    }
    public void setDownloadRetryInterval(long downloadRetryInterval) {
        this.downloadRetryInterval = downloadRetryInterval;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    @Override
    public String toString() {
        return "PatchTaskParam{" +
                "downloadUrl='" + downloadUrl + '\'' +
                ", fileMd5='" + fileMd5 + '\'' +
                ", downloadRetryCount=" + downloadRetryCount +
                ", downloadRetryInterval=" + downloadRetryInterval +
                '}';
    }
}
