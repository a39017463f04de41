/*
 * Wraps android.util.Log behind one process-wide switch: debug, info and warn lines print only
 * while enabled, and error lines always print.
 */
package com.sq.sdk.cloudgame;

/**
 * SDK 日志，init 时按 SdkConfig.isEnableLog 打开；关闭时只输出 error 级别。
 */
public final class Log {
    /**
     * volatile, so a change made by setEnable on one thread is seen by logging calls on other
     * threads.
     */
    private static volatile boolean enable = false;

    public static void setEnable(boolean isEnable) {
        enable = isEnable;
    }

    public static void d(String tag, String msg) {
        if (enable) {
            // String.valueOf turns a null message into the text "null" before it reaches the
            // platform logger.
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (enable) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (enable) {
            android.util.Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
