package com.cylara.acsdk.media.endpoint;

import com.cylara.acsdk.adapter.PlayerBase;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.MediaEndpoint;

/**
 * Hands recorded samples to the player, which sends them up on their track.
 */
public class CodecEndpoint implements MediaEndpoint {
    @Override
    public void onSample(FrameSample sample) {
        PlayerBase.getInstance().sendFrame(sample.trackId, sample);
    }

    @Override
    public void onSample(StreamSample sample) {
        PlayerBase.getInstance().sendStream(sample.trackId, sample);
    }
}
