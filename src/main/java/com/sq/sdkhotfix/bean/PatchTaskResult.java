/*
 * Mutable holder for what one patch task produced: its request parameters, its download task, the
 * downloaded zip path, the directory the zip was unpacked to, and the final exception. Every field
 * starts null and is filled only through its setter. Nothing here checks that fields are set
 * together or in any order, and toString prints all five, nulls included.
 */
package com.sq.sdkhotfix.bean;

import com.sq.sdkhotfix.download.DownloadTask;

public class PatchTaskResult {
    private PatchTaskParam getPatchBean;
    private DownloadTask downloadTask;
    private String zipFilePath;
    private String unZipDirPath;
    /**
     * Holds a single throwable; each setFinalException call replaces whatever was stored before.
     */
    private Throwable finalException;

    public DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public Throwable getFinalException() {
        return finalException;
    }

    public PatchTaskParam getGetPatchBean() {
        return getPatchBean;
    }

    public String getUnZipDirPath() {
        return unZipDirPath;
    }

    public String getZipFilePath() {
        return zipFilePath;
    }

    public void setDownloadTask(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    public void setFinalException(Throwable finalException) {
        this.finalException = finalException;
    }

    public void setGetPatchBean(PatchTaskParam getPatchBean) {
        this.getPatchBean = getPatchBean;
    }

    public void setUnZipDirPath(String unZipDirPath) {
        this.unZipDirPath = unZipDirPath;
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    @Override
    public String toString() {
        return "PatchTaskResult{" +
                "getPatchBean=" + getPatchBean +
                ", downloadTask=" + downloadTask +
                ", zipFilePath='" + zipFilePath + '\'' +
                ", unZipDirPath='" + unZipDirPath + '\'' +
                ", finalException=" + finalException +
                '}';
    }
}
