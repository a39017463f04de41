package com.cylara.acsdk.core;

import android.os.SystemClock;

/**
 * Monotonic clocks in milliseconds. now() stops in deep sleep, nowMillis() does not.
 */
public final class Clock {
    private Clock() {
    }

    public static long now() {
        return SystemClock.uptimeMillis();
    }

    public static long nowMillis() {
        return SystemClock.elapsedRealtime();
    }
}
