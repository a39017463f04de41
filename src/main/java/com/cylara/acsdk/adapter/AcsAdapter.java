/*
 * Implements the player base by forwarding each call to native entry points: stream, playback,
 * room-control and profile calls go to AcsPlayer, input events to AcsInputEx, performance counters
 * to AcsStatistic, and settings to AcsConfigEx or AcsConfig. Most calls are static natives. Init,
 * deinit and the callback setters go through the one AcsPlayer object held in a field, so
 * callbacks attach to the same object that init prepared.
 */
package com.cylara.acsdk.adapter;

import android.os.Handler;

import com.cylara.acsdk.AcsSdk;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;

import org.json.JSONObject;

final public class AcsAdapter extends PlayerBase {

    /**
     * Init, deinit and all three setCallback overloads act on this one object, so they must keep
     * sharing it.
     */
    private final AcsPlayer player = new AcsPlayer();

    @Override
    public int sendStream(int streamId, StreamSample sample) {
        return AcsPlayer.nativeSendStream(streamId, sample);
    }

    @Override
    public int sendFrame(int streamId, FrameSample sample) {
        return 0;
    }

    @Override
    public void init() {
        player.nativeInit();
    }

    @Override
    public void quit() {
        AcsPlayer.nativeQuit();
    }

    @Override
    public void deinit() {
        player.nativeDeinit();
    }

    @Override
    public void requestIframe() {
        AcsPlayer.nativeRequestIframe();
    }

    @Override
    public void notifyFirstFrame() {
        AcsPlayer.nativeNotifyFirstFrame();
    }

    @Override
    public Slot getSlotInfo() {
        return AcsPlayer.nativeSlotinfo();
    }

    @Override
    public void roomAcquireCtrl() {
        AcsPlayer.nativeRoomAcquireCtrl();
    }

    @Override
    public void roomGrantCtrl(int[] uids) {
        AcsPlayer.nativeRoomGrantCtrl(uids);
    }

    @Override
    public void roomKickOut(int[] uids) {
        AcsPlayer.nativeRoomKickOut(uids);
    }

    @Override
    public void roomTransferAdmin(boolean auto) {
        AcsPlayer.nativeRoomTransferAdmin(auto);
    }

    @Override
    public int microphoneOpen(MediaInfo info) {
        // The native open gets the caller's media info plus the microphone id read from the
        // SDK-wide config at call time, so a config change affects only later opens.
        return AcsPlayer.nativeMicrophoneOpen(info, AcsSdk.getConfig().getMicrophone().id);
    }

    @Override
    public int cameraOpen(int cameraId, MediaInfo info) {
        // As in microphoneOpen, the explicit cameraId travels together with the camera id from the
        // SDK-wide config.
        return AcsPlayer.nativeCameraOpen(cameraId, info, AcsSdk.getConfig().getCamera().id);
    }

    @Override
    public void setProfileGroup(int profileGroup) {
        AcsPlayer.nativeSetProfileGroup(profileGroup);
    }

    @Override
    public void reqProfile(int streamId) {
        AcsPlayer.nativeReqProfile(streamId);
    }

    @Override
    public void handleInputEvent(AcsInput.GeneralSample sample) {
        AcsInputEx.nativeHandleInputEvent(sample);
    }

    @Override
    public void handleKeyEvent(final AcsInput.KeySample sample) {
        // The modifier fields are converted in place before forwarding, so the native handler sees
        // converted modifiers; swapping these calls would send the raw values.
        sample.nativeVk2HkModifies();
        AcsInputEx.nativeHandleKeyEvent(sample);
    }

    @Override
    public void handleTextInput(String text) {
        // Text longer than 512 chars is cut to its first 512, so a 600-char paste sends chars 0 to
        // 511; a null text throws on length().
        AcsInputEx.nativeHandleTextInput(
                text.length() > 512
                        ? text.substring(0, 512) : text);
    }

    @Override
    public void handleTouchEvent(AcsInput.TouchSample sample) {
        AcsInputEx.nativeHandleTouchEvent(sample);
    }

    @Override
    public void handleSensorEvent(AcsInput.SensorSample sample) {
        AcsInputEx.nativeHandleSensorEvent(sample);
    }

    @Override
    public void reportPerf(AcsStatistic.AcsPerf perf, int val) {
        AcsStatistic.reportPerf(perf, val);
    }

    @Override
    public void reportPerf(int streamId, AcsStatistic.AcsPerf perf, int value) {
        AcsStatistic.reportPerf(streamId, perf, value);
    }

    @Override
    public void stop(int caller, String reason) {
        AcsPlayer.nativeStop(caller, reason);
    }

    @Override
    public boolean launch(JSONObject config, Handler h) {
        // Input is enabled and the socket type checked before the native launch, which receives
        // the config as a JSON string.
        AcsInputEx.setEnabled(true);
        AcsConfigEx.nativeVerifySockType();
        return AcsPlayer.nativeLaunch(config.toString());
    }

    @Override
    public void setPlayTracks(int tracks) {
        AcsPlayer.nativeSetPlayTracks(tracks);
    }

    @Override
    public boolean pause(boolean pause, int caller) {
        return AcsPlayer.nativePause(pause, caller);
    }

    @Override
    public void addPerf(int streamId, AcsStatistic.AcsPerf perf, int value) {
        AcsStatistic.addPerf(streamId, perf, value);
    }

    @Override
    public void setCallback(AcsPlayer.CtrlCallback cb) {
        player.setCallback(cb);
    }

    @Override
    public void setCallback(AcsPlayer.PlayCallback cb) {
        player.setCallback(cb);
    }

    @Override
    public void setCallback(AcsPlayer.RecordCallback cb) {
        player.setCallback(cb);
    }

    @Override
    public String getName() {
        return "ACSDK";
    }

    @Override
    public void setConfig(String key, Object value) {
        // Only "inputIdle" skips the config store and goes straight to the player; its value must
        // be an Integer or the cast throws ClassCastException. Every other key goes to
        // AcsConfigEx.setValue.
        switch (key) {
            case "inputIdle":
                AcsPlayer.nativeSetInputIdle((Integer) value);
                break;

            default:
                AcsConfigEx.setValue(key, value);
                break;
        }
    }

    @Override
    public Object getConfig(String key) {
        // Reads come only from AcsConfigEx, the store that setConfig fills for every key but
        // inputIdle.
        return AcsConfigEx.getValue(key);
    }

    @Override
    public MediaInfo readProfile(int profileId) {
        return AcsConfig.nativeReadProfile(profileId);
    }

    @Override
    public void setWndSize(int width, int height) {
        AcsPlayer.nativeSetWndsize(width, height);
    }

    @Override
    public void setParams(JSONObject params) {
        AcsPlayer.applyParams(params.toString());
    }

    @Override
    public int submitFile(int streamId, String path, String mime, int options) {
        return AcsPlayer.nativeSubmitFile(streamId, path, mime, options);
    }
}
