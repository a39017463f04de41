/*
 * Owns a MediaCodec video decoder that renders straight to the surface from getSurface. open
 * stores the format bundle and tries to start the decoder, and sendSurface rebuilds it whenever a
 * format and a valid surface are both present. queueSample feeds one StreamSample under the same
 * lock and then renders every ready output; message 101 or close stop and release the decoder.
 */
package com.cylara.acsdk.media.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Message;
import android.view.Surface;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.MediaUtils;
import com.cylara.acsdk.media.PlayerHost;
import com.cylara.acsdk.media.play.BaseViewPlayer;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;

/**
 * Decodes the video track with MediaCodec straight into the view's surface. The decoder is
 * (re)started by sendSurface once both the format (open) and a valid surface are there; while that
 * runs resetCount is positive. Message 101 (surface lost) stops it.
 */
public abstract class CodecViewPlayer extends BaseViewPlayer {
    public int resetCount;
    /**
     * Stays true after the decoder stops, so queueSample also checks codec for null.
     */
    private boolean ready;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public CodecViewPlayer(String tag, PlayerHost host) {
        super(tag, host);
    }

    public abstract Surface getSurface();

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public synchronized void sendSurface() {
        Surface surface = getSurface();
        // Without a format or a valid surface nothing changes; a later call starts the decoder
        // once both are there.
        if (config == null || surface == null || !surface.isValid()) {
            return;
        }
        resetCount++;
        try {
            // Any running decoder is released before a new one is bound to the surface.
            stopCodec();
            // The codec defaults to 31, so a bundle without it decodes H.264.
            String mime = MediaUtils.mimeOf(config.getInt("codec", 31));
            MediaFormat format = MediaFormat.createVideoFormat(mime, config.getInt("width"), config.getInt("height"));
            if (!config.getBoolean("mediaCodecDisableRotation", false)) {
                format.setInteger(MediaFormat.KEY_ROTATION, config.getInt("frameOrientation"));
            }
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, surface, null, 0);
            codec.start();
            ready = true;
            Log.info(TAG, "decoder started " + format);
        } catch (Exception e) {
            Log.error(TAG, "sendSurface: " + e);
            stopCodec();
        } finally {
            // Runs on success and on failure, so the count returns to its previous value.
            resetCount--;
        }
    }

    private void stopCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                Log.warn(TAG, "stop: " + e);
            }
            codec.release();
            codec = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 101) {
            synchronized (this) {
                stopCodec();
            }
        }
        return super.handleMessage(msg);
    }

    @Override
    public void open(android.os.Bundle params) {
        config = params;
        sendSurface();
    }

    @Override
    public synchronized void close() {
        stopCodec();
    }

    @Override
    public synchronized void queueSample(Object sample) {
        if (!ready || codec == null || !(sample instanceof StreamSample)) {
            return;
        }
        StreamSample streamSample = (StreamSample) sample;
        try {
            // Waits up to 10 ms for an input buffer; a sample that finds none is dropped.
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                // The size is taken before put, which advances the sample's data position to its
                // limit.
                int size = streamSample.data.remaining();
                input.clear();
                input.put(streamSample.data);
                // Config frames take precedence over key frames; other samples go with no flags.
                int flags = streamSample.isConfigFrame() ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                        : streamSample.isKeyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                codec.queueInputBuffer(index, 0, size, streamSample.pts, flags);
            }
            int out;
            while ((out = codec.dequeueOutputBuffer(info, 0)) >= 0) {
                // Passing true renders each decoded frame to the surface as it is released.
                codec.releaseOutputBuffer(out, true);
            }
        } catch (IllegalStateException e) {
            Log.warn(TAG, "decode: " + e);
        }
    }
}
