/*
 * Plays 16-bit PCM audio through an Android AudioTrack in stream mode, with a ring buffer between
 * the producer and the render loop. onConfigure builds the ring buffer from sampleRate and
 * channels. onStart creates the track and a scratch array sized to the track's minimum buffer.
 * writeSample copies each incoming sample into the ring buffer, and renderLoop drains one slot per
 * pass into the track, committing only the bytes the track accepted. When the backlog passes a
 * tenth of the ring capacity, dropStaleFrames discards one read chunk at most every 600 ms, and
 * onStop and onRelease clear the track and both buffers.
 */
package com.cylara.acsdk.media.play;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.helper.AudioHelper;
import com.cylara.acsdk.media.AudioTrackTracker;
import com.cylara.acsdk.media.BasePlayer;
import com.cylara.acsdk.media.CommandHandler;
import com.cylara.acsdk.tools.RingBuffer;
import com.cylara.utils.Log;

public final class AudioTrackPlayer extends BasePlayer {
    private AudioTrack      audioTrack = null;
    /**
     * Scratch array sized by createAudioTrack to the track's minimum buffer, so each renderLoop
     * pass copies at most that many bytes.
     */
    private byte[]          buffer = null;
    private RingBuffer      ringBuffer;
    /**
     * Backlog in bytes above which dropStaleFrames starts discarding: a tenth of the ring buffer
     * capacity.
     */
    private int             maxReadable;
    private int             readChunk;
    /**
     * Uptime in ms up to which no further drop is made.
     */
    private long            nextDropTime;
    /**
     * While true, renderLoop returns at once, so queued audio stays in the ring buffer instead of
     * being played.
     */
    private boolean         muted = false;

    public AudioTrackPlayer() {
        super("AudioTrackPlayer", 1, null);
        timeoutMs = 2000;
        registerHandlers();
    }

    private void registerHandlers() {
        handlers.put("setMute", new CommandHandler(){
            @Override
            public void handle(Object arg) {
                // An argument that is not a Boolean is ignored and the mute state stays as it was.
                if (arg instanceof Boolean) {
                    muted = (boolean)arg;
                }
            }
        });
    }

    @Override
    public void onStart() {
        // Also allocates buffer, which renderLoop reads into, so the track and scratch array come
        // into being together.
        audioTrack = createAudioTrack(config);
        if (audioTrack != null) {
            AudioTrackTracker.attach(TAG, audioTrack);
        }
    }

    @Override
    public void onStop() {
        if (audioTrack != null) {
            AudioTrackTracker.detach(TAG, audioTrack);
            AudioTrackTracker.release(TAG, audioTrack);
            audioTrack = null;
        }
        // Queued audio is discarded here, and a new ring buffer is made only in onConfigure.
        ringBuffer = null;
        buffer = null;
    }

    @Override
    public void renderLoop() {
        if (stopped || muted) {
            return;
        }
        RingBuffer.Cursor    slot = ringBuffer.beginRead();
        // Nothing is readable yet, so the loop waits 20 ms instead of spinning.
        if (slot == null) {
            SystemClock.sleep(20);
            return;
        }
        slot = dropStaleFrames(slot);
        AudioTrack         audio = audioTrack;
        RingBuffer         rb = ringBuffer;
        int len = rb.read(slot, buffer, 0, buffer.length);
        int ret;
        // From API 23 the non-blocking write takes only what fits right now, so a full track
        // returns 0 instead of stalling the loop; older levels use the blocking form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = audio.write(buffer, 0, len, AudioTrack.WRITE_NON_BLOCKING);
        } else {
            ret = audio.write(buffer, 0, len);
        }
        // A negative result is an error code: nothing is committed and the loop backs off 100 ms.
        if (ret < 0) {
            Log.warn(TAG, "mAudioTrack.write() = " + ret);
            SystemClock.sleep(100);
        } else if (ret == 0) {
            SystemClock.sleep(20);
        } else {
            // Records the bytes the track actually took so that commitRead releases only those.
            // Anything taken beyond slot.length is counted against length2, the wrapped part.
            if (ret <= slot.length) {
                slot.length = ret;
                slot.length2 = 0;
            } else if (ret - slot.length < slot.length2) {
                slot.length2 = ret - slot.length;
            }
            len = slot.size();
            // Only the gap between the full size and what skip(4) returns is logged; the slot is
            // committed either way.
            int rounddown = slot.skip(4);
            if (rounddown < len) {
                Log.info(TAG, "readRounddown: " + (len - rounddown));
            }
            rb.commitRead(slot);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AudioTrack audio = audioTrack;
        if (audio != null) {
            AudioTrackTracker.detach(TAG, audio);
        }
    }

    @Override
    public void onConfigure(Bundle config) {
        AcsConfig.nativeSetRenderType(playerName, AudioTrack.class.getSimpleName());
        // Example: 44100 Hz stereo gives 2 * 44100 * 2 = 176400 bytes, one second of 16-bit audio.
        int    freq = config.getInt("sampleRate");
        int    pcmLen = config.getInt("channels") * freq * 2;
        // Capacity is never below 102400 bytes, so 8000 Hz mono (16000 bytes) still gets 102400.
        ringBuffer = new RingBuffer(pcmLen > 100*1024 ? pcmLen : 100*1024);
        maxReadable = ringBuffer.capacity() / 10;
        // The number of bytes dropStaleFrames releases per drop.
        readChunk = 4096;
        super.onConfigure(config);
    }

    private AudioTrack createAudioTrack(Bundle config) {
        int    freq = config.getInt("sampleRate");
        int    channels = config.getInt("channels");
        int    channelConfig;
        // Every channel count other than 1, including 0 or more than 2, is played as stereo.
        if (channels == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }
        // The platform minimum for 16-bit PCM sizes both the track's internal buffer and the
        // scratch array.
        int    bufSize = AudioTrack.getMinBufferSize(freq, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        buffer = new byte[bufSize];
        Log.info(TAG, "createAudioTrack sampleRate:%d, channels:%d", freq, channels);
        return (new AudioTrack(AudioManager.STREAM_MUSIC, freq, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM));
    }

    @Override
    public boolean writeSample(Object data) {
        // With no writable slot the sample is not queued and the call reports failure.
        RingBuffer.Cursor     slot = ringBuffer.beginWrite();
        if (slot == null) {
            Log.warn(TAG, "rb.writeLock() = " + slot);
            return false;
        }
        int datalen = 0, len = 0;
        // Only FrameSample and StreamSample payloads are copied; any other object leaves len and
        // datalen at 0.
        if (data instanceof FrameSample) {
            FrameSample dataSample = (FrameSample)data;
            datalen = dataSample.data.remaining();
            len = ringBuffer.write(slot, dataSample.data);
        } else if (data instanceof  StreamSample) {
            StreamSample dataSample = (StreamSample)data;
            datalen = dataSample.data.remaining();
            len = ringBuffer.write(slot, dataSample.data);
        }
        // The ring buffer may accept fewer bytes than offered, and the remainder is lost and only
        // logged.
        if (len < datalen) {
            Log.info(TAG, "writeDropFrame: " + (datalen - len) + ", datalen = " + datalen);
        }
        int free = slot.skip(4);
        if (free < len) {
            Log.info(TAG, "writeRounddown: " + (len - free));
        }
        // Returns true only when commitWrite returns 0 and the committed slot has a positive size.
        len = ringBuffer.commitWrite(slot) == 0 ? slot.size() : -1;
        return len > 0;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // needsRelease comes from the base class; when it is false, the fields and the audio
        // resource are left as they are.
        if (needsRelease) {
            ringBuffer = null;
            buffer = null;
            audioTrack = null;
            AudioHelper.releaseAudio(TAG);
        }
    }

    // Once the buffered data exceeds the limit, at most every 600 ms, shrink the
    // current slot to one read chunk and move on to the next one.
    private RingBuffer.Cursor dropStaleFrames(RingBuffer.Cursor slot) {
        RingBuffer          rb = ringBuffer;
        int                 len = slot.size();
        // A backlog at or below maxReadable is played as is.
        if (len <= maxReadable) {
            return slot;
        }
        long now = SystemClock.uptimeMillis();
        // Drops are at least 600 ms apart, so a steady overflow sheds one chunk per interval
        // rather than one per pass.
        if (now <= nextDropTime) {
            return slot;
        }
        nextDropTime = now + 600;
        if (slot.length > readChunk) {
            // Example: a slot with length 6000 is cut to 4096 and its wrapped part ignored, so
            // exactly one chunk is released.
            slot.length = readChunk;
            slot.length2 = 0;
        } else {
            // A slot shorter than a read chunk makes up the rest through length2, so the release
            // still totals readChunk bytes.
            slot.length2 = readChunk - slot.length;
        }
        Log.info(TAG, "readDropFrame:" + slot.size() + ", rb.readable() = " + len);
        rb.commitRead(slot);
        // The caller gets a fresh cursor past the dropped bytes, which renderLoop then reads from.
        return rb.beginRead();
    }
}
