/*
 * Runs MicrophoneRecorder with a pass-through Robolectric encoder and counts the stream samples
 * that reach its endpoint. The recorder starts paused and runs for half a second, then is resumed.
 * The test requires at least one new sample within about five seconds of the resume, and it
 * releases the recorder before checking.
 */
package com.cylara.acsdk.media.record;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cylara.acsdk.AcsSdk;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.MediaEndpoint;
import com.cylara.utils.AppContext;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The player's microphone (voice to the device) is encoded by MicrophoneRecorder, paused and
 * resumed with the session.
 */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneRecorderTest {

    @Test
    public void encodingGoesOnAfterAPauseThatLastedLongerThanTheCodecsInputBuffers() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        AcsSdk.loadNatives();
        // An encoder with room for a whole read (2048 bytes of mono PCM) in each input buffer.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        AtomicInteger encoded = new AtomicInteger();
        // Only StreamSample callbacks are counted; FrameSample callbacks are ignored.
        MicrophoneRecorder recorder = new MicrophoneRecorder(new MediaEndpoint() {
            @Override
            public void onSample(FrameSample sample) {
            }

            @Override
            public void onSample(StreamSample sample) {
                encoded.incrementAndGet();
            }
        });
        Bundle params = new Bundle();
        params.putInt("codec", 61);
        params.putInt("sampleRate", 48000);
        params.putInt("channels", 1);
        recorder.open(params);
        recorder.setPaused(true);
        recorder.begin();
        Thread.sleep(500);
        // Whatever was encoded during the pause is the baseline, and only growth past it counts as
        // encoding after the resume.
        int whilePaused = encoded.get();

        recorder.setPaused(false);
        // Polls up to 50 times at 100 ms each, about five seconds in all, and stops as soon as the
        // count moves.
        for (int i = 0; i < 50 && encoded.get() == whilePaused; i++) {
            Thread.sleep(100);
        }
        // The recorder is released before the assertion, so it is stopped even when the check
        // fails.
        recorder.release();
        assertTrue("nothing encoded after resume", encoded.get() > whilePaused);
    }
}
