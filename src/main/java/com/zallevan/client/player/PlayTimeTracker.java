/*
 * Measures how long one stream plays, from start to stop, and reports the milliseconds once
 * through TraceReporter with the bundle given at start. Both calls share the instance lock.
 */
package com.zallevan.client.player;

import android.os.Bundle;

import com.zallevan.client.trace.TraceReporter;
import com.cylara.utils.Log;

/**
 * 统计一次拉流从开始播放到结束的时长并上报
 */
public final class PlayTimeTracker {
    private static final String TAG = "PlayTimeTracker";
    private long startTime;
    private Bundle launchParams;

    private PlayTimeTracker() {
    }

    public static class Holder {
        private static final PlayTimeTracker INSTANCE = new PlayTimeTracker();
    }

    public static PlayTimeTracker getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized void start(Bundle launchParams) {
        this.launchParams = launchParams;
        // A second start before stop overwrites the start time and the bundle, so only the last
        // start is measured.
        startTime = System.currentTimeMillis();
        Log.info(TAG, "start");
    }

    /**
     * Reports once per start; a stop without a start does nothing.
     */
    public synchronized void stop() {
        if (startTime <= 0) {
            return;
        }
        long playTime = System.currentTimeMillis() - startTime;
        // Zeroing here makes later stops return at the check above until start runs again. A start
        // at 1000 and a stop at 4500 report "3500".
        startTime = 0;
        Log.info(TAG, "stop playTime " + playTime + "ms");
        TraceReporter.getInstance().report(launchParams, "playTime", 200L, String.valueOf(playTime));
    }
}
