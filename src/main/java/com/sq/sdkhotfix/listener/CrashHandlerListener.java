/*
 * Receives each uncaught exception together with its thread and the report path.
 */
package com.sq.sdkhotfix.listener;

/**
 * 崩溃监听：未捕获异常时回调，crashReportPath 为写下的崩溃报告文件（写入失败时为 null）
 */
public interface CrashHandlerListener {
    void onCrash(Thread thread, Throwable throwable, String crashReportPath);
}
