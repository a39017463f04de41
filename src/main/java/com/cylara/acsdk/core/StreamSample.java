package com.cylara.acsdk.core;

import java.nio.ByteBuffer;

/**
 * One encoded sample of a track (1 = audio, 2 = video). subtype 1 marks a key frame and 2 a codec
 * config frame.
 */
public class StreamSample {
    public static final int SUBTYPE_KEY_FRAME = 1;
    public static final int SUBTYPE_CONFIG_FRAME = 2;

    public ByteBuffer data;
    public int trackId;
    public int subtype;
    public long pts;

    public StreamSample() {
    }

    public StreamSample(int trackId, int subtype, ByteBuffer data) {
        this.trackId = trackId;
        this.subtype = subtype;
        this.data = data;
    }

    public boolean isKeyFrame() {
        return subtype == SUBTYPE_KEY_FRAME;
    }

    public boolean isConfigFrame() {
        return subtype == SUBTYPE_CONFIG_FRAME;
    }
}
