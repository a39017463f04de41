/*
 * Keeps per-track sample and byte counters and, on each added sample, logs the averages once at
 * least 5000 ms of Clock time have passed, then starts a new window.
 */
package com.cylara.acsdk.media;

import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log;

/**
 * Counts the samples and bytes of one track and logs the rate every 5 s.
 */
public final class StreamTracker {
    private final String tag;
    private final int trackId;
    private long startTime;
    private long samples;
    private long bytes;

    public StreamTracker(String tag, int trackId) {
        this.tag = tag;
        this.trackId = trackId;
        restart();
    }

    public synchronized void restart() {
        startTime = Clock.now();
        samples = 0;
        bytes = 0;
    }

    public void track(FrameSample sample) {
        add(sample.data != null ? sample.data.remaining() : 0);
    }

    public void track(StreamSample sample) {
        add(sample.data != null ? sample.data.remaining() : 0);
    }

    private synchronized void add(int size) {
        samples++;
        bytes += size;
        long elapsed = Clock.now() - startTime;
        if (elapsed >= 5000) {
            // Example: 150 samples and 625000 bytes over 5000 ms log 30 fps and 1000 kbps, since
            // bits per millisecond equal kilobits per second.
            Log.info(tag, "[track" + trackId + "] " + (samples * 1000 / elapsed) + " fps, " + (bytes * 8 / elapsed) + " kbps");
            // Moves the window start to the time just read, so the next window begins now.
            startTime += elapsed;
            samples = 0;
            bytes = 0;
        }
    }
}
