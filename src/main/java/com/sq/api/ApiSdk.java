/*
 * Static holders for the app context and the log switch, both set by init, plus a singleton
 * LogSettings. The LogSettings level fields are volatile, so a change from one thread is seen by
 * loggers on other threads.
 */
package com.sq.api;

import android.content.Context;
import android.util.Log;

/**
 * 平台 API 客户端的全局设置：应用上下文与日志开关、日志级别
 */
public final class ApiSdk {
    private static Context appContext;
    private static boolean logEnabled;

    /**
     * Until init runs, getContext returns null and logging stays off.
     */
    public static void init(Context context, boolean enableLog) {
        appContext = context;
        logEnabled = enableLog;
    }

    public static Context getContext() {
        return appContext;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * 日志级别为 android.util.Log 的优先级：logLevel 管普通日志，httpLogLevel 管请求与响应日志
     */
    public static final class LogSettings {
        private static final LogSettings INSTANCE = new LogSettings();

        /**
         * The default is INFO (4). LogUtil.log only writes when the level is at most DEBUG (3), so
         * debug output is suppressed until the level is lowered.
         */
        public volatile int logLevel = Log.INFO;
        public volatile int httpLogLevel = Log.INFO;

        public static LogSettings getInstance() {
            return INSTANCE;
        }

        public void setLogLevel(int logLevel) {
            this.logLevel = logLevel;
        }

        public void setHttpLogLevel(int httpLogLevel) {
            this.httpLogLevel = httpLogLevel;
        }
    }
}
