package com.cylara.acsdk.core;

import java.nio.ByteBuffer;

/**
 * One raw frame of a track: PCM for audio (type is the codec id, 101 for PCM).
 */
public class FrameSample {
    public ByteBuffer data;
    public int trackId;
    public int type;
    public int channels;
    public int sampleRate;

    /**
     * Copies src from its position to its limit into data, which must be large enough; data is
     * left flipped for reading.
     */
    public void copyFrom(ByteBuffer src) {
        data.clear();
        data.put(src);
        data.flip();
    }
}
