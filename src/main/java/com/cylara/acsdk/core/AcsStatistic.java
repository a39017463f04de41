/*
 * Declares the counter categories, control, audio and video, that the static native calls report
 * or add values under, with or without a stream id.
 */
package com.cylara.acsdk.core;

/**
 * Performance counters kept by the native core.
 */
public final class AcsStatistic {
    private AcsStatistic() {
    }

    public enum AcsPerf {
        CTRL, AUDIO, VIDEO
    }

    public static native void reportPerf(AcsPerf perf, int value);

    public static native void reportPerf(int streamId, AcsPerf perf, int value);

    public static native void addPerf(int streamId, AcsPerf perf, int value);
}
