/*
 * Captures microphone PCM through AudioRecord and feeds it into a MediaCodec encoder, either from
 * a polling chain of self-posted message 109 reads or from MediaCodec's input-buffer callback.
 * onConfigure and onOpen each load a MediaInfo from params and lay the SDK-wide audio config over
 * it. onOpen then prepares the codec, builds the AudioRecord with echo cancellation and noise
 * suppression, and publishes the record info. onStart begins recording and onStop tears down the
 * effects and the recorder. In callback mode, a RecordCallback set through the "setRecordCallback"
 * command gets a copy of each chunk before it is queued to the codec.
 */
package com.cylara.acsdk.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Message;

import com.zallevan.client.player.LogBuilderUtils;
import com.zallevan.client.player.ExceptionLogUtils;
import com.cylara.acsdk.SdkConfig;
import com.cylara.acsdk.AcsSdk;
import com.cylara.acsdk.adapter.AudioAdapter;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.media.MediaEndpoint;
import com.cylara.acsdk.media.MediaUtils;
import com.cylara.acsdk.media.CommandHandler;
import com.cylara.acsdk.media.codec.BaseEncoder;
import com.cylara.acsdk.player.RecordCallback;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;


/**
 * 麦克风录音源
 * 使用AudioRecord录音
 */
public final class MicrophoneRecorder extends BaseEncoder {

    /**
     * Created in onOpen; set to null again when the recorder fails to initialize.
     */
    private AudioRecord audioRecord;
    /**
     * Scratch PCM array shared by the polling read and the codec-callback read.
     */
    private byte[] buffer;
    private int bufferSize;

    /**
     * Reused for every RecordCallback delivery; its direct data buffer is sized like the scratch
     * array.
     */
    private final FrameSample sample = new FrameSample();
    private final AudioEffects audioEffects = new AudioEffects();
    private RecordCallback recordCallback;

    public MicrophoneRecorder(MediaEndpoint endpoint) {
        super("MicrophoneRecorder", 1, endpoint);
        registerCallbacks();
    }

    private void registerCallbacks() {
        // Any argument that is not a RecordCallback, including null, clears the callback.
        callsMap.put("setRecordCallback", new CommandHandler() {
            @Override
            public void handle(Object obj) {
                if (obj instanceof RecordCallback) {
                    recordCallback = (RecordCallback) obj;
                } else {
                    recordCallback = null;
                }
            }
        });
    }

    @Override
    public void onStart() {
        // Guards against starting the AudioRecord a second time.
        if (started) return;
        super.onStart();
        MediaUtils.startRecording(tag, audioRecord);
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Effects are released before the recorder whose session they are attached to.
        audioEffects.release();
        MediaUtils.stopRecording(tag, audioRecord);
        MediaUtils.releaseRecord(tag, audioRecord);
    }

    @Override
    public void onConfigure() {
        AcsConfig.nativeSetRecordType(trackId, tag);
        MediaInfo info = new MediaInfo().load(trackId, params);
        applyConfig(info);
        super.onConfigure();
    }

    @Override
    public boolean onOpen() {
        MediaInfo info = new MediaInfo().load(trackId, params);
        applyConfig(info);
        // A codec that cannot be prepared fails the open before any AudioRecord is created.
        if (!prepareCodec(info)) {
            return false;
        }
        int channelConfig;
        // Any channel count other than 1 is recorded as stereo.
        if (info.channels == 1) {
            channelConfig = AudioFormat.CHANNEL_IN_MONO;
        } else {
            channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        }
        // The platform minimum is used as the AudioRecord's internal buffer size, while bufferSize
        // below is the chunk size of each read.
        int min = AudioRecord.getMinBufferSize(info.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // Multiplication binds before the shift, so this is 1024 16-bit samples per channel: mono
        // gives 2048 bytes and stereo 4096.
        bufferSize = 1024 * info.channels << 1;
        buffer = new byte[bufferSize];
        sample.data = ByteBuffer.allocateDirect(bufferSize);
        // 创建录音实例
        // AudioSource.MIC : 直接从手机麦克采集原始的音频数据。
        // AudioSource.VOICE_COMMUNICATION : 和VOICE_CALL相似，不过算法是针对VOIP的，可能涉及到回音消除和增益控制
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, info.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, min);
        // On failed initialization the recorder is released and cleared, and the open reports
        // failure.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            MediaUtils.releaseRecord(tag, audioRecord);
            audioRecord = null;
            Log.error(tag, "AudioRecord.getState() != AudioRecord.STATE_INITIALIZED");
            return false;
        }
        audioEffects.setEchoCancelerEnabled(true);
        audioEffects.setNoiseSuppressorEnabled(true);
        // Effects are bound to the recorder's session id so that they act on this capture.
        audioEffects.attach(audioRecord.getAudioSessionId());
        AudioAdapter.getInstance().setRecordInfo(info);
        return super.onOpen();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // read request posted by readAudio()
        if (msg.what == 109) {
            readAudio();
        }
        return super.handleMessage(msg);
    }

    private void readAudio() {
        // Only the polling path reads here. When asyncMode is set, audio is
        // pulled in onInputBufferAvailable instead.
        if (!asyncMode && running) {
            try {
                int read = audioRecord.read(buffer, 0, buffer.length);
                writeData(buffer, read);
                // schedule the next read
                if (!paused && !asyncMode) {
                    postMessage(109);
                }
            } catch (Exception e) {
                ExceptionLogUtils.logException(e, tag);
            }
        }
    }

    /**
     * 将录音数据放入编码器
     *
     * @param codec codec
     * @param index input buffer index
     */
    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        ByteBuffer buffer = codec.getInputBuffer(index);
        int read = audioRecord.read(this.buffer, 0, this.buffer.length);
        // Negative results are error codes; they become 0 so that an empty input is still queued
        // and the buffer index goes back to the codec.
        if (read < 0) {
            Log.error(tag, "AudioRecord.read() = " + read);
            read = 0;
        }
        if (recordCallback != null) {
            int inPosition;
            int inLimit;
            int inCapacity;
            int samplePosition;
            int sampleLimit;
            int sampleCapacity;
            // Both buffers' position, limit and capacity are recorded before the copy so that a
            // failure log can show how each one changed.
            inPosition = buffer.position();
            inLimit = buffer.limit();
            inCapacity = buffer.capacity();
            samplePosition = this.sample.data.position();
            sampleLimit = this.sample.data.limit();
            sampleCapacity = this.sample.data.capacity();
            try {
                // Only the bytes actually read are wrapped, so a short read hands the callback a
                // short sample.
                this.sample.copyFrom(ByteBuffer.wrap(this.buffer, 0, read));
                recordCallback.onRecordSample(trackId, sample);
            } catch (Exception e) {
                Log.error(tag, e.toString());
                e.printStackTrace();
                int inPositionAfter = buffer.position();
                int inLimitAfter = buffer.limit();
                int inCapacityAfter = buffer.capacity();
                int samplePositionAfter = this.sample.data.position();
                int sampleLimitAfter = this.sample.data.limit();
                int sampleCapacityAfter = this.sample.data.capacity();
                Log.info(tag, "buffer=(%d,%d,%d), (%d,%d,%d)", inPosition, inLimit, inCapacity, inPositionAfter, inLimitAfter, inCapacityAfter);
                Log.info(tag, "data=(%d,%d,%d), (%d,%d,%d)", samplePosition, sampleLimit, sampleCapacity, samplePositionAfter, sampleLimitAfter, sampleCapacityAfter);
            }
        }
        queueInput(index, buffer, this.buffer, read);
    }

    @Override
    public void queueInput(int index, ByteBuffer inBuffer, byte[] dataBuffer, int size) {
        // Clear, put and flip leave the limit equal to size; for example, 2048 bytes read are
        // queued with length 2048.
        inBuffer.clear();
        inBuffer.put(dataBuffer, 0, size);
        inBuffer.flip();
        inputCounter.increment();
        // MediaCodec expects presentation time in microseconds, so the millisecond clock is
        // multiplied by 1000.
        mediaCodec.queueInputBuffer(index, 0, inBuffer.limit(), Clock.nowMillis() * 1000L, 0);
    }

    private void applyConfig(MediaInfo info) {
        final SdkConfig.AudioConfig cfg = AcsSdk.getInstance().getAudioConfig();
        // Only positive SDK values override the values loaded from params; zero or negative values
        // keep them.
        if (cfg.sampleRate > 0) {
            info.sampleRate = cfg.sampleRate;
        }
        if (cfg.channels > 0) {
            info.channels = cfg.channels;
        }
        if (cfg.bitrate > 0) {
            info.bitrate = cfg.bitrate;
        }
        // Bitrate falls back to 16 when neither source supplies a positive value.
        if (info.bitrate <= 0) {
            info.bitrate = 16;
        }
        // set codec
        int codec = MediaUtils.selectAudioCodec(info, true);
        // Only the switch from codec 62 to 61 is written back into params, so later loads of the
        // MediaInfo see the substitute.
        if (info.codec == 62 && codec == 61) {
            params.putInt("codec", info.codec = codec);
            Log.info(tag, new StringBuilder("不支持OPUS编码，备选方案：")
                    .append(MediaUtils.codecName(codec)).toString());
        }
        // Each pair logs the SDK setting followed by the value in effect.
        LogBuilderUtils.appendAndLog(new StringBuilder("sampleRate=").append(cfg.sampleRate).append(",").append(info.sampleRate)
                .append(" channels=").append(cfg.channels).append(",").append(info.channels)
                .append(" bitrate=").append(cfg.bitrate).append(","), info.bitrate, tag);
    }
}
