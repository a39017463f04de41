package com.cylara.acsdk.media;

import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;

/**
 * Where recorders deliver what they capture: raw frames or encoded samples.
 */
public interface MediaEndpoint {
    void onSample(FrameSample sample);

    void onSample(StreamSample sample);
}
