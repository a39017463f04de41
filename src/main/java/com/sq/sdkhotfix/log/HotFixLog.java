/*
 * Filters messages by the two switches and writes the ones that pass under one tag.
 */
package com.sq.sdkhotfix.log;

import android.util.Log;

/**
 * 热修复模块日志开关：enabled 为总开关，logLevel 为最低输出级别（android.util.Log 的优先级，2 为 VERBOSE）
 */
public class HotFixLog {
    public static final String TAG = "cp-sqSdkHotfix";

    public boolean enabled = true;
    public int logLevel = Log.DEBUG;

    public static class Holder {
        public static final HotFixLog instance = new HotFixLog();
    }

    public void println(int priority, String msg) {
        // The default level is DEBUG (3): VERBOSE (2) is dropped, while INFO (4) and above are
        // printed.
        if (enabled && priority >= logLevel) {
            Log.println(priority, TAG, msg);
        }
    }
}
