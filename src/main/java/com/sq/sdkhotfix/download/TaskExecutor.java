package com.sq.sdkhotfix.download;

/**
 * Another name of DownloadExecutor, kept for the callers that use it.
 */
public class TaskExecutor extends DownloadExecutor {
}
