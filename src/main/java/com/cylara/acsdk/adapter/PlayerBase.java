package com.cylara.acsdk.adapter;

import android.os.Handler;

import com.cylara.acsdk.AcsSdk;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

/**
 * The player behind a streamed session. One process-wide instance serves every caller; the
 * messages below travel on stream 0 as chunks (2-byte type, 4-byte length, content).
 */
public abstract class PlayerBase {
    private static final String TAG = "PlayerBase";
    private static final int CHUNK_INT_ARRAY = 0x12;

    private static PlayerBase instance;
    private static int codec = -1;
    private static int playerType;

    public static synchronized PlayerBase getInstance() {
        if (instance == null) {
            // The native libraries are loaded before the first player is made.
            AcsSdk.loadNatives();
            instance = new AcsAdapter();
        }
        return instance;
    }

    /**
     * Drops what a previous session left in the player before a new setup.
     */
    public static void prepare() {
        getInstance().setCallback((AcsPlayer.CtrlCallback) null);
    }

    public static void release() {
        getInstance().deinit();
    }

    public static void setCodec(int value) {
        codec = value;
    }

    public static int getCodec() {
        return codec;
    }

    /**
     * 0 is the native ACSDK player and 1 the HTTPS player. Both run on the same native core here.
     */
    public static void setPlayerType(int type) {
        Log.info(TAG, "setPlayerType " + playerType + " -> " + type);
        playerType = type;
    }

    /**
     * The slot this client holds, or an empty slot (id 0, no admin) before the room is known.
     */
    public Slot getSlot() {
        Slot slot = getSlotInfo();
        return slot != null ? slot : new Slot();
    }

    public MediaInfo getMediaInfo(int type) {
        MediaInfo info = AcsPlayer.nativeGetMediaInfo(type);
        return info != null ? info : new MediaInfo();
    }

    /**
     * After a change of aspect or profile the video is refreshed from a new key frame.
     */
    public void refresh(int type) {
        if (AcsCore.hasVideo(type)) {
            requestIframe();
        }
    }

    /**
     * Plays only the listed streams: stream i sets bit value (1 << i), so {0, 1} plays audio and
     * video.
     */
    public void applyStreams(int[] streams) {
        int flags = 0;
        for (int s : streams) {
            flags |= 1 << s;
        }
        setPlayTracks(flags);
    }

    public int sendMessage(JSONObject json) {
        return sendStream(0, new StreamSample(0, 0, new AcsInput.TextSample(json.toString()).encode()));
    }

    public int sendIntArray(int[] values) {
        ByteBuffer buffer = ByteBuffer.allocate(6 + values.length * 4).order(ByteOrder.BIG_ENDIAN);
        buffer.putShort((short) CHUNK_INT_ARRAY).putInt(4 + values.length * 4);
        for (int v : values) {
            buffer.putInt(v);
        }
        buffer.flip();
        return sendStream(0, new StreamSample(0, 0, buffer));
    }

    public abstract int sendStream(int streamId, StreamSample sample);

    public abstract int sendFrame(int streamId, FrameSample sample);

    public abstract void init();

    public abstract void quit();

    public abstract void deinit();

    public abstract void requestIframe();

    public abstract void notifyFirstFrame();

    public abstract Slot getSlotInfo();

    public abstract void roomAcquireCtrl();

    public abstract void roomGrantCtrl(int[] uids);

    public abstract void roomKickOut(int[] uids);

    public abstract void roomTransferAdmin(boolean auto);

    public abstract int microphoneOpen(MediaInfo info);

    public abstract int cameraOpen(int cameraId, MediaInfo info);

    public abstract void setProfileGroup(int profileGroup);

    public abstract void reqProfile(int streamId);

    public abstract void handleInputEvent(AcsInput.GeneralSample sample);

    public abstract void handleKeyEvent(AcsInput.KeySample sample);

    public abstract void handleTextInput(String text);

    public abstract void handleTouchEvent(AcsInput.TouchSample sample);

    public abstract void handleSensorEvent(AcsInput.SensorSample sample);

    public abstract void reportPerf(AcsStatistic.AcsPerf perf, int val);

    public abstract void reportPerf(int streamId, AcsStatistic.AcsPerf perf, int value);

    public abstract void stop(int caller, String reason);

    public abstract boolean launch(JSONObject config, Handler h);

    public abstract void setPlayTracks(int tracks);

    public abstract boolean pause(boolean pause, int caller);

    public abstract void addPerf(int streamId, AcsStatistic.AcsPerf perf, int value);

    public abstract void setCallback(AcsPlayer.CtrlCallback cb);

    public abstract void setCallback(AcsPlayer.PlayCallback cb);

    public abstract void setCallback(AcsPlayer.RecordCallback cb);

    public abstract String getName();

    public abstract void setConfig(String key, Object value);

    public abstract Object getConfig(String key);

    public abstract MediaInfo readProfile(int profileId);

    public abstract void setWndSize(int width, int height);

    public abstract void setParams(JSONObject params);

    public abstract int submitFile(int streamId, String path, String mime, int options);
}
