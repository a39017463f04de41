/*
 * Shared static state: a thread-safe map from device key to the time of the last screenshot
 * callback, plus the screenshot interval in milliseconds, which defaults to 60000.
 */
package com.sq.sdk.cloudgame.callback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 各设备上次截图回调的时间，用于过滤间隔不足半个截图周期的重复回调。
 */
public final class ScreenshotHistory {
    public static final Map<String, Long> updateTimes = new ConcurrentHashMap<>();
    /**
     * 截图间隔（毫秒），随 ScreenshotHelper.updateScreenshotInterval 更新。
     */
    public static long intervalMs = 60 * 1000L;
}
