/*
 * Drives a MediaCodec encoder for one track and passes each non-empty output buffer to the
 * endpoint as a copied StreamSample. open creates a HandlerThread; onConfigure then reads the
 * mode, and onOpen lets a subclass build the codec with prepareCodec. begin starts the codec, and
 * close stops and releases it and quits the thread. In async mode the codec callbacks run on that
 * thread, and input indices offered while paused are held and fed on resume. In sync mode the
 * subclass calls writeData, which queues one input and drains all ready output.
 */
package com.cylara.acsdk.media.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.CommandHandler;
import com.cylara.acsdk.media.MediaEndpoint;
import com.cylara.acsdk.media.MediaManager;
import com.cylara.acsdk.media.MediaUtils;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.LongAdder;

/**
 * A recorder with a MediaCodec encoder on its own thread. With asyncMode
 * the codec runs asynchronously and asks for input (onInputBufferAvailable); with
 * "mediaCodecForceSyncMode" the subclass polls and feeds writeData. Encoded samples go to the
 * endpoint.
 */
public abstract class BaseEncoder implements MediaManager.Module, Handler.Callback {
    public final String tag;
    public final int trackId;
    public final MediaEndpoint endpoint;
    public final Map<String, CommandHandler> callsMap = new HashMap<>();
    public final LongAdder inputCounter = new LongAdder();
    public Bundle params;
    public MediaCodec mediaCodec;
    public volatile boolean started;
    public volatile boolean running;
    public volatile boolean paused;
    /**
     * prepareCodec reads this to decide whether to install codecCallback, so onConfigure must set
     * it before the codec is built.
     */
    public boolean asyncMode = true;
    private HandlerThread thread;
    private Handler handler;
    private final MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();
    // Input buffers the codec offered while paused; it offers them again only once they are queued.
    private final Queue<Integer> heldInputs = new ConcurrentLinkedQueue<>();

    private final MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            // When not running, the index is neither fed nor held.
            if (running && !paused) {
                BaseEncoder.this.onInputBufferAvailable(codec, index);
            } else if (running) {
                heldInputs.offer(index);
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            deliver(codec, index, info);
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Log.error(tag, "codec error " + e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.info(tag, "output format " + format);
        }
    };

    public BaseEncoder(String tag, int trackId, MediaEndpoint endpoint) {
        this.tag = tag;
        this.trackId = trackId;
        this.endpoint = endpoint;
    }

    public abstract void onInputBufferAvailable(MediaCodec codec, int index);

    public void onConfigure() {
        // A missing key means async mode.
        asyncMode = !params.getBoolean("mediaCodecForceSyncMode", false);
    }

    public boolean onOpen() {
        return mediaCodec != null;
    }

    public void onStart() {
        // Running before the codec starts: it asks for input on its thread at once.
        started = true;
        running = true;
        mediaCodec.start();
        // Message 109 goes to the encoder thread; the base handleMessage consumes it without
        // action, so a subclass decides what it triggers.
        if (!asyncMode) {
            postMessage(109);
        }
    }

    public void onUpdate() {
    }

    public void onStop() {
        running = false;
        started = false;
        if (mediaCodec != null) {
            // A stop that throws is logged and release still runs, so the codec is freed in either
            // case.
            try {
                mediaCodec.stop();
            } catch (IllegalStateException e) {
                Log.warn(tag, "stop: " + e);
            }
            mediaCodec.release();
            mediaCodec = null;
        }
        // Held indices belong to the released codec and must not be fed to a later one.
        heldInputs.clear();
    }

    public boolean prepareCodec(MediaInfo info) {
        try {
            String mime = MediaUtils.mimeOf(info.codec);
            MediaFormat format = createFormat(mime, info);
            // Example: an info.bitrate of 128 sets 128000.
            format.setInteger(MediaFormat.KEY_BIT_RATE, info.bitrate * 1000);
            if (info.codec == 61) {
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            }
            mediaCodec = MediaCodec.createEncoderByType(mime);
            // The callback must be set before configure, and passing handler makes every callback
            // run on the encoder thread.
            if (asyncMode) {
                mediaCodec.setCallback(codecCallback, handler);
            }
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            Log.error(tag, "prepareCodec: " + e);
            // A codec created before the failure is released, so onOpen sees null.
            if (mediaCodec != null) {
                mediaCodec.release();
                mediaCodec = null;
            }
            return false;
        }
    }

    /**
     * The format the encoder takes its input in: audio here, a video recorder gives its own.
     */
    public MediaFormat createFormat(String mime, MediaInfo info) {
        return MediaFormat.createAudioFormat(mime, info.sampleRate, info.channels);
    }

    /**
     * Synchronous path: feeds size bytes of data to the encoder and collects what it produced.
     */
    public void writeData(byte[] data, int size) {
        if (size <= 0 || mediaCodec == null) {
            return;
        }
        // Waits up to 10 ms for an input buffer; if none frees up, the data is dropped but output
        // is still drained.
        int index = mediaCodec.dequeueInputBuffer(10000);
        if (index >= 0) {
            queueInput(index, mediaCodec.getInputBuffer(index), data, size);
        }
        int out;
        // Timeout 0 returns at once; negative codes such as try-again or format-changed end the
        // loop.
        while ((out = mediaCodec.dequeueOutputBuffer(outputInfo, 0)) >= 0) {
            deliver(mediaCodec, out, outputInfo);
        }
    }

    public void queueInput(int index, ByteBuffer inBuffer, byte[] dataBuffer, int size) {
        inBuffer.clear();
        inBuffer.put(dataBuffer, 0, size);
        inputCounter.increment();
        // The timestamp is in microseconds, taken from the millisecond clock: 1500 ms becomes
        // 1500000.
        mediaCodec.queueInputBuffer(index, 0, size, Clock.nowMillis() * 1000L, 0);
    }

    private void deliver(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        ByteBuffer out = codec.getOutputBuffer(index);
        if (out != null && info.size > 0) {
            // The payload is copied so the codec buffer can be released right after; with offset 4
            // and size 100 it reads bytes 4 to 103.
            ByteBuffer copy = ByteBuffer.allocateDirect(info.size);
            out.position(info.offset).limit(info.offset + info.size);
            copy.put(out).flip();
            StreamSample sample = new StreamSample(trackId,
                    (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 ? StreamSample.SUBTYPE_CONFIG_FRAME : 0, copy);
            sample.pts = info.presentationTimeUs;
            endpoint.onSample(sample);
        }
        // The buffer is released without rendering in every case, including empty buffers that are
        // not delivered.
        codec.releaseOutputBuffer(index, false);
    }

    public void postMessage(int what) {
        // Read once, since close can null the field from another thread.
        Handler h = handler;
        if (h != null) {
            h.sendEmptyMessage(what);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        return true;
    }

    @Override
    public int getTrackId() {
        return trackId;
    }

    @Override
    public synchronized void open(Bundle bundle) {
        // Closing first stops any previous codec and thread, so open can be repeated.
        close();
        params = bundle;
        thread = new HandlerThread(tag);
        thread.start();
        // The handler must exist before onOpen, since prepareCodec installs the async callback on
        // it.
        handler = new Handler(thread.getLooper(), this);
        onConfigure();
        if (!onOpen()) {
            Log.error(tag, "open failed");
        }
    }

    @Override
    public synchronized void begin() {
        if (mediaCodec != null) {
            onStart();
        }
    }

    @Override
    public synchronized void close() {
        // Keyed on the thread, so a second close does nothing.
        if (thread != null) {
            onStop();
            // Messages already due still run before the thread ends.
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    @Override
    public void release() {
        close();
    }

    @Override
    public void setPaused(boolean pause) {
        paused = pause;
        if (!pause && running) {
            onUpdate();
            if (!asyncMode) {
                postMessage(109);
            } else {
                Handler h = handler;
                if (h != null) {
                    // Held inputs are fed on the encoder thread, the same thread that delivers
                    // codec callbacks.
                    h.post(this::resumeHeldInputs);
                }
            }
        }
    }

    private void resumeHeldInputs() {
        Integer index;
        // Stops as soon as the encoder pauses or stops again, and the remaining indices stay held.
        while (running && !paused && mediaCodec != null && (index = heldInputs.poll()) != null) {
            onInputBufferAvailable(mediaCodec, index);
        }
    }

    @Override
    public void invoke(String name, Object arg) {
        CommandHandler command = callsMap.get(name);
        // Unknown command names are ignored.
        if (command != null) {
            command.handle(arg);
        }
    }
}
