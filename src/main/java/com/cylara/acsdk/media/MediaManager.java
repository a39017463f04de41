package com.cylara.acsdk.media;

import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.AcsSdk;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.media.endpoint.CodecEndpoint;
import com.cylara.acsdk.media.play.AudioTrackPlayer;
import com.cylara.acsdk.media.play.BaseViewPlayer;
import com.cylara.acsdk.media.play.GlSurfaceViewPlayer;
import com.cylara.acsdk.media.play.GlTextureViewPlayer;
import com.cylara.acsdk.media.play.SurfaceViewPlayer;
import com.cylara.acsdk.media.record.CameraRecorder;
import com.cylara.acsdk.media.record.MicrophoneRecorder;
import com.cylara.acsdk.media.record.RawMicrophoneRecorder;
import com.cylara.acsdk.player.TouchCallback;
import com.cylara.utils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one media module per track (1 audio, 2 video) and drives it through the session. Module
 * types: 101 SurfaceView decoder, 102 GL TextureView, 106 GL SurfaceView, 201 AudioTrack player,
 * 301 microphone encoder, 302 raw microphone, 303 camera encoder.
 */
public final class MediaManager implements PlayerHost {
    private static final String TAG = "MediaManager";
    public static final int SURFACE_VIEW_PLAYER = 101;
    public static final int GL_TEXTURE_VIEW_PLAYER = 102;
    public static final int GL_SURFACE_VIEW_PLAYER = 106;
    public static final int AUDIO_TRACK_PLAYER = 201;
    public static final int MICROPHONE_RECORDER = 301;
    public static final int RAW_MICROPHONE_RECORDER = 302;
    public static final int CAMERA_RECORDER = 303;

    /**
     * One module of a track. begin() starts a recorder once its channel is up.
     */
    public interface Module {
        int getTrackId();

        void open(Bundle params);

        default void begin() {
        }

        void close();

        void release();

        default void setPaused(boolean paused) {
        }

        default void queueSample(Object sample) {
        }

        default void setView(View view) {
        }

        default void invoke(String name, Object arg) {
        }
    }

    private final Map<Integer, Module> modules = new HashMap<>();
    private final Map<Integer, Bundle> params = new HashMap<>();
    private final MediaEndpoint endpoint = new CodecEndpoint();
    private TouchCallback touchCallback;

    public static int getDecoderType() {
        return AUDIO_TRACK_PLAYER;
    }

    public static int getRendererType() {
        return AcsSdk.getInstance().getOptions().renderMode;
    }

    public static int getAudioEncoderType() {
        return AcsSdk.getInstance().getOptions().rawRecord ? RAW_MICROPHONE_RECORDER : MICROPHONE_RECORDER;
    }

    public static int getVideoEncoderType() {
        return CAMERA_RECORDER;
    }

    private Module create(int type) {
        switch (type) {
            case SURFACE_VIEW_PLAYER:
                return new SurfaceViewPlayer(this);
            case GL_TEXTURE_VIEW_PLAYER:
                return new GlTextureViewPlayer(this);
            case GL_SURFACE_VIEW_PLAYER:
                return new GlSurfaceViewPlayer(this);
            case AUDIO_TRACK_PLAYER:
                return new AudioTrackPlayer();
            case MICROPHONE_RECORDER:
                return new MicrophoneRecorder(endpoint);
            case RAW_MICROPHONE_RECORDER:
                return new RawMicrophoneRecorder(endpoint);
            case CAMERA_RECORDER:
                return new CameraRecorder(endpoint);
            default:
                return null;
        }
    }

    /**
     * Replaces the module of the new module's track, releasing the old one.
     */
    public synchronized void addModule(int type) {
        Module module = create(type);
        if (module == null) {
            Log.warn(TAG, "unknown module type " + type);
            return;
        }
        Module old = modules.put(module.getTrackId(), module);
        if (old != null) {
            old.release();
        }
        Log.info(TAG, "addModule " + type + " -> track " + module.getTrackId());
    }

    private synchronized Module get(int type) {
        return modules.get(type);
    }

    public void open(int type, Bundle bundle) {
        params.put(type, bundle);
        Module module = get(type);
        if (module != null) {
            module.open(bundle);
        }
    }

    public void start(int type) {
        Module module = get(type);
        if (module != null) {
            module.begin();
        }
    }

    /**
     * Reopens and restarts every module with the parameters it was last opened with.
     */
    public void restart() {
        for (Map.Entry<Integer, Bundle> entry : params.entrySet()) {
            Module module = get(entry.getKey());
            if (module != null) {
                module.close();
                module.open(entry.getValue());
                module.begin();
            }
        }
    }

    public void close(int type) {
        Module module = get(type);
        if (module != null) {
            module.close();
        }
    }

    public void stopInput(int type) {
        close(type);
    }

    public void stopOutput(int type) {
        close(type);
    }

    public void reset(int type) {
        close(type);
        params.remove(type);
    }

    public void release(int type) {
        Module module;
        synchronized (this) {
            module = modules.remove(type);
        }
        params.remove(type);
        if (module != null) {
            module.release();
        }
    }

    public void queueSample(int type, Object sample) {
        Module module = get(type);
        if (module != null) {
            module.queueSample(sample);
        }
    }

    public void setPaused(int type, boolean paused) {
        Module module = get(type);
        if (module != null) {
            module.setPaused(paused);
        }
    }

    /**
     * The rotation applies the next time the video decoder is configured.
     */
    public void setRotation(int frameOrientation, int qmax) {
        Bundle bundle = params.get(2);
        if (bundle != null) {
            bundle.putInt("frameOrientation", frameOrientation);
            bundle.putInt("qmax", qmax);
        }
    }

    /**
     * Option of a track: a non-zero value mutes it.
     */
    public void setOption(int type, int value) {
        Module module = get(type);
        if (module != null) {
            module.invoke("setMute", value != 0);
        }
    }

    public void refresh(int type) {
        Module module = get(type);
        if (module instanceof BaseViewPlayer) {
            ((BaseViewPlayer) module).refreshSurface();
        }
    }

    public void setDisplayView(View view) {
        Module module = get(2);
        if (module != null) {
            module.setView(view);
        }
        if (view != null) {
            // Touches and keys on the played video are the input sent to the cloud device.
            view.setOnTouchListener((v, e) -> {
                AcsInputEx.sendTouchEvent(v, e);
                TouchCallback cb = touchCallback;
                if (cb != null) {
                    cb.onTouch(v, e);
                }
                return true;
            });
            view.setOnKeyListener((v, keyCode, e) -> {
                AcsInputEx.sendKeyEvent(e);
                return true;
            });
        }
    }

    public void setPreviewView(View view) {
        Module module = get(2);
        if (module != null) {
            module.setView(view);
        }
    }

    public void releaseSurface(int type) {
        Module module = get(type);
        if (module != null) {
            module.setView(null);
        }
    }

    public void setTouchCallback(int type, TouchCallback callback) {
        touchCallback = callback;
    }

    public void dispatchTouch(View v, MotionEvent e) {
        Module module = get(2);
        if (module != null) {
            module.invoke("dispatchTouch", e);
        }
    }

    public void setRecordListener(int type, Object listener) {
        Module module = get(type);
        if (module != null) {
            module.invoke("setRecordCallback", listener);
        }
    }

    public void setCallback(int type, Object callback) {
        Module module = get(type);
        if (module instanceof BaseViewPlayer) {
            ((BaseViewPlayer) module).owner = callback;
        }
    }

    /**
     * The GL render modes hand their surfaces to the native renderer, which draws by itself; here
     * they are only logged.
     */
    @Override
    public boolean handlePlayerMessage(String player, Message msg) {
        Log.info(TAG, player + " message " + msg.what + " (" + msg.arg1 + "x" + msg.arg2 + ")");
        return true;
    }
}
