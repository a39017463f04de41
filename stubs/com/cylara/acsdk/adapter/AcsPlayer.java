package com.cylara.acsdk.adapter;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native ACSDK player (libacsplayer): the protocol, session and room logic can't
 * be had. A launch with valid JSON answers with the events the player's owner waits for
 * (13 initialized, 5 connected, 15 first frame, 32 first key frame); quit and stop answer 14
 * terminated. The text messages sent on stream 0 are what the cloud side receives; they are kept
 * for the caller to read, as are the format each record channel (1 microphone, 2 camera) was opened
 * with and the bytes of the encoded samples sent up on it. Every other call succeeds and returns
 * empty values.
 */
public class AcsPlayer {
    public interface PlayCallback {
        void onEvent(int streamId, int type, AcsArgs args);

        void onPlayOpen(int type, MediaInfo info);

        void onStreamSample(int type, StreamSample sample);

        void onPlayClose(int type);
    }

    public interface RecordCallback {
        void onRecordOpen(int type, MediaInfo info);

        void onRecordClose(int channel);

        void onRecordStarted(int channel);
    }

    public interface CtrlCallback {
        void onKeySample(AcsInput.KeySample sample);

        void onTouchSample(AcsInput.TouchSample sample);
    }

    public static class AcsArgs implements Cloneable {
        public int code;
        public int value;
        public String msg;

        public AcsArgs() {
        }

        public AcsArgs(int code, int value, String msg) {
            this.code = code;
            this.value = value;
            this.msg = msg;
        }

        @Override
        public AcsArgs clone() {
            return new AcsArgs(code, value, msg);
        }
    }

    private static PlayCallback playCallback;
    private static RecordCallback recordCallback;
    private static CtrlCallback ctrlCallback;
    private static boolean launched;
    private static final List<String> received = new CopyOnWriteArrayList<>();
    private static final Map<Integer, String> recordFormats = new ConcurrentHashMap<>();
    private static final Map<Integer, Long> recordedBytes = new ConcurrentHashMap<>();

    /**
     * The text messages the cloud side received on stream 0, oldest first.
     */
    public static List<String> getReceivedMessages() {
        return new ArrayList<>(received);
    }

    /**
     * The format the record channel (1 microphone, 2 camera) was last opened with, as the player
     * was told it (MediaInfo.describe, the camera opened, the configured device id); null before.
     */
    public static String getRecordFormat(int type) {
        return recordFormats.get(type);
    }

    /**
     * Bytes of the encoded samples sent up on a record stream since it was last opened.
     */
    public static long getRecordedBytes(int streamId) {
        return recordedBytes.getOrDefault(streamId, 0L);
    }

    private static int recordOpen(int type, String format) {
        recordFormats.put(type, format);
        recordedBytes.remove(type);
        return 0;
    }

    public void setCallback(PlayCallback cb) {
        playCallback = cb;
    }

    public void setCallback(RecordCallback cb) {
        recordCallback = cb;
    }

    public void setCallback(CtrlCallback cb) {
        ctrlCallback = cb;
    }

    public void nativeInit() {
    }

    public void nativeDeinit() {
        launched = false;
    }

    public static void classInit() {
    }

    public static void setMtu(int mtu) {
        AcsConfigEx.setValue("mtu", mtu);
    }

    public static void applyParams(String json) {
    }

    private static void event(int code) {
        PlayCallback cb = playCallback;
        if (cb != null) {
            cb.onEvent(0, 0, new AcsArgs(code, 0, null));
        }
    }

    public static synchronized boolean nativeLaunch(String json) {
        try {
            new JSONObject(json);
        } catch (Exception e) {
            return false;
        }
        launched = true;
        event(13);
        event(5);
        event(15);
        event(32);
        return true;
    }

    public static synchronized void nativeQuit() {
        if (launched) {
            launched = false;
            event(14);
        }
    }

    public static void nativeStop(int caller, String reason) {
        nativeQuit();
    }

    public static int nativeSendStream(int streamId, StreamSample sample) {
        ByteBuffer data = sample.data;
        if (streamId == 0 && data != null && data.remaining() > 6 && data.getShort(data.position()) == AcsInput.TextSample.TYPE) {
            AcsInput.TextSample text = new AcsInput.TextSample();
            text.decode(data.duplicate());
            received.add(text.text);
        } else if (streamId != 0 && data != null) {
            recordedBytes.merge(streamId, (long) data.remaining(), Long::sum);
        }
        return sample.data != null ? sample.data.remaining() : 0;
    }

    public static void nativeRequestIframe() {
    }

    public static void nativeNotifyFirstFrame() {
    }

    public static Slot nativeSlotinfo() {
        Slot slot = new Slot();
        slot.admin = true;
        slot.permissions = Slot.makePermissions(true, true);
        return slot;
    }

    public static MediaInfo nativeGetMediaInfo(int type) {
        return new MediaInfo();
    }

    public static void nativeRoomAcquireCtrl() {
    }

    public static void nativeRoomGrantCtrl(int[] uids) {
    }

    public static void nativeRoomKickOut(int[] uids) {
    }

    public static void nativeRoomTransferAdmin(boolean auto) {
    }

    public static int nativeMicrophoneOpen(MediaInfo info, int id) {
        return recordOpen(1, info.describe(1) + " id " + id);
    }

    public static int nativeCameraOpen(int dx, MediaInfo info, int id) {
        return recordOpen(2, info.describe(2) + " camera " + dx + " id " + id);
    }

    public static void nativeSetProfileGroup(int profileGroup) {
    }

    public static void nativeReqProfile(int streamId) {
    }

    public static void nativeSetPlayTracks(int tracks) {
        AcsConfigEx.setValue("playTracks", tracks);
    }

    public static boolean nativePause(boolean pause, int caller) {
        return true;
    }

    public static void nativeSetInputIdle(int seconds) {
        AcsConfigEx.setValue("inputIdle", seconds);
    }

    public static void nativeSetWndsize(int width, int height) {
    }

    public static int nativeSubmitFile(int streamId, String path, String mime, int options) {
        return 0;
    }
}
