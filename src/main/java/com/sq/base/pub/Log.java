/*
 * Minimal wrapper over android.util.Log, gated by two static switches; only the error method
 * exists.
 */
package com.sq.base.pub;

/**
 * 基础库日志：enabled 为总开关，level 为输出到的最详细级别
 */
public class Log {
    public enum LogLevel {
        ERROR, WARNING, INFO, DEBUG, VERBOSE
    }

    public static boolean enabled = true;
    public static LogLevel level = LogLevel.DEBUG;

    public static void e(String tag, String msg) {
        // ERROR is the first constant, so compareTo(ERROR) is never negative and only enabled
        // decides whether an error is printed.
        if (enabled && level.compareTo(LogLevel.ERROR) >= 0) {
            android.util.Log.e(tag, String.valueOf(msg));
        }
    }
}
