/*
 * Captures raw 16-bit PCM from the microphone on its own thread and hands it to the endpoint in 10
 * ms chunks, with no encoder involved. onPrepare builds the AudioRecord, the reusable sample and
 * its direct buffer, and attaches echo cancellation and noise suppression; start begins recording
 * only if that setup succeeded. onLoop fills the sample and passes it on, and onRelease stops and
 * frees the recorder.
 */
package com.cylara.acsdk.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;

import com.cylara.acsdk.adapter.AudioAdapter;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.media.MediaEndpoint;
import com.cylara.acsdk.media.MediaUtils;
import com.cylara.acsdk.media.ThreadedSource;
import com.cylara.acsdk.media.endpoint.CodecEndpoint;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;

/**
 * 麦克风录音源
 * 使用AudioRecord录音
 * <p>
 * 输出格式 16bits PCM
 */
public final class RawMicrophoneRecorder extends ThreadedSource {

    private AudioRecord audioRecord;
    private final FrameSample sample = new FrameSample();
    private final AudioEffects audioEffects = new AudioEffects();

    public RawMicrophoneRecorder(MediaEndpoint endpoint) {
        super("MicrophoneRecorder2", 1, endpoint);
    }

    @Override
    public void onPrepare() {
        MediaInfo info = new MediaInfo().load(trackId, params);
        // Codec 101 is fixed here and copied into sample.type, regardless of the codec loaded from
        // params.
        info.codec = 101;
        int channelConfig;
        if (info.channels == 1) {
            channelConfig = AudioFormat.CHANNEL_IN_MONO;
        } else {
            channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        }
        int min = AudioRecord.getMinBufferSize(info.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // One hundredth of a second of 16-bit frames; for example, 48000 Hz stereo gives 480 × 4 =
        // 1920 bytes.
        final int bufferSize = (info.sampleRate / 100) * (info.channels << 1);  // 10ms
        sample.trackId = trackId;
        sample.type = info.codec;
        sample.channels = info.channels;
        sample.sampleRate = info.sampleRate;
        // AudioRecord.read(ByteBuffer, int) requires a direct buffer.
        sample.data = ByteBuffer.allocateDirect(bufferSize);
        // 创建录音实例
        // AudioSource.MIC : 直接从手机麦克采集原始的音频数据。
        // AudioSource.VOICE_COMMUNICATION : 和VOICE_CALL相似，不过算法是针对VOIP的，可能涉及到回音消除和增益控制
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, info.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, min);
        // On failure audioRecord stays null, so start does not begin recording.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            MediaUtils.releaseRecord(tag, audioRecord);
            audioRecord = null;
            Log.error(tag, "AudioRecord.getState() != AudioRecord.STATE_INITIALIZED");
            return;
        }
        audioEffects.setEchoCancelerEnabled(true);
        audioEffects.setNoiseSuppressorEnabled(true);
        audioEffects.attach(audioRecord.getAudioSessionId());
        // Record info is published only when the samples go to a codec endpoint.
        if (endpoint instanceof CodecEndpoint) {
            AudioAdapter.getInstance().setRecordInfo(info);
        }
    }

    @Override
    public void configure(Bundle bundle) {
        super.configure(bundle);
        AcsConfig.nativeSetRecordType(trackId, tag);
    }

    @Override
    public void onLoop() {
        // The buffer is reset so that each read fills it from the start.
        sample.data.clear();
        int read = audioRecord.read(sample.data, sample.data.capacity());
        if (read > 0) {
            // AudioRecord.read does not move the buffer position, so position and limit are set by
            // hand to expose exactly the bytes read.
            sample.data.position(0).limit(read);
            endpoint.onSample(sample);
        }
        // Lets other threads run between reads.
        Thread.yield();
    }

    @Override
    public void onRelease() {
        audioEffects.release();
        MediaUtils.stopRecording(tag, audioRecord);
        MediaUtils.releaseRecord(tag, audioRecord);
    }

    @Override
    public void start() {
        if (audioRecord != null) {
            MediaUtils.startRecording(tag, audioRecord);
        }
    }
}
