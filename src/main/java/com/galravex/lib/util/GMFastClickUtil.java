package com.galravex.lib.util;

import android.os.SystemClock;

public class GMFastClickUtil {

    /** 易盾场景数据上报最小间隔 */
    private static final long YD_POST_INTERVAL = 10 * 1000L;
    private static long lastYDPostTime = -YD_POST_INTERVAL;

    /**
     * true when the last anti-cheat scene report was less than 10 s ago; otherwise this call counts
     * as the new last report.
     */
    public static synchronized boolean isYDFastPostData() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastYDPostTime < YD_POST_INTERVAL) {
            return true;
        }
        lastYDPostTime = now;
        return false;
    }
}
