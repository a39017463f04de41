/*
 * Bridges bundle input and named settings to the player instance from PlayerBase.getInstance.
 * parseBundle turns a launch bundle into a JSON params object, applies performance switches from
 * the SDK config and stores the device id in preferences. The other static methods each set or
 * read one named key through setConfig and getConfig.
 */
package com.cylara.acsdk.adapter;

import android.os.Bundle;

import com.zallevan.client.player.ExceptionLogUtils;
import com.cylara.acsdk.AcsSdk;
import com.cylara.acsdk.SdkConfig.PerfConfig;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.media.MediaHelper;

import org.json.JSONObject;

public abstract class PlayerConfig extends PlayerBase {

    public static JSONObject parseBundle(Bundle bundle) {

        JSONObject json = new JSONObject();
        try {
            // fillParams returns the object to use; if it throws, the empty object created above
            // is returned, and a later failure returns the JSON built so far.
            json = MediaHelper.fillParams(bundle, json);
            json.put("roomId", bundle.getString("userDeviceShareRoomId"));


            PerfConfig perfConfig = AcsSdk.getConfig().getPerf();
            // A negative perf value leaves the player's setting as it was; 0 or more is passed on.
            if (perfConfig.ctrlPerf >= 0) {
                setEnableCtrlPerf(perfConfig.ctrlPerf);
            }
        /* 语音 */
            if (perfConfig.audioPerf >= 0) {
                setEnableAudioPerf(perfConfig.audioPerf);
            }
        /* 视频 */
            if (perfConfig.videoPerf >= 0) {
                setEnableVideoPerf(perfConfig.videoPerf);
            }

            String deviceId = bundle.getString("deviceId", "");
            // commit writes the preference synchronously; an absent deviceId is stored as an empty
            // string.
            AcsSdk.getPreferences().edit().putString("deviceId", deviceId).commit();
        } catch (Exception e) {
            ExceptionLogUtils.logException(e, "IPlayerEx");
        }
        return json;
    }


    private static void setEnableAudioPerf(int value) {
        PlayerBase.getInstance().setConfig("enableAudioPerf", value);
    }

    private static void setEnableCtrlPerf(int value) {
        PlayerBase.getInstance().setConfig("enableCtrlPerf", value);
    }


    public static void setEnableVideoPerf(int value) {
        PlayerBase.getInstance().setConfig("enableVideoPerf", value);
    }

    public static void setNetworkType(int value) {
        PlayerBase.getInstance().setConfig("networkType", value);
    }

    public static void setInputIdle(int value) {
        PlayerBase.getInstance().setConfig("inputIdle", value);
    }

    public static void setDefaultProfileGroup(int value) {
        PlayerBase.getInstance().setConfig("defaultProfileGroup", value);
    }

    public static void setExtraUserAgent(JSONObject value) {
        PlayerBase.getInstance().setConfig("extraUserAgent", value);
    }

    public static void setFrameAspect(int value) {
        PlayerBase.getInstance().setConfig("frameAspect", value);
    }

    public static void setMtu(int value) {
        PlayerBase.getInstance().setConfig("mtu", value);
    }

    public static void setDevType(String value) {
        PlayerBase.getInstance().setConfig("devType", value);
    }

    public static String getBoxId() {
        return (String) PlayerBase.getInstance().getConfig("boxid");
    }

    public static int getPeerDisplayRotation() {
        // The unboxing cast throws NullPointerException when the key has no value, here and in the
        // other int getters.
        return (Integer) PlayerBase.getInstance().getConfig("peerDisplayRotation");
    }

    public static String getExtraUserAgent() {
        return (String) PlayerBase.getInstance().getConfig("extraUserAgent");
    }

    public static int getRecordTracks() {
        return (Integer) PlayerBase.getInstance().getConfig("recordTracks");
    }

    public static int getNetworkType() {
        return (Integer) PlayerBase.getInstance().getConfig("networkType");
    }

    public static int getEnableVideoPerf() {
        return (Integer) PlayerBase.getInstance().getConfig("enableVideoPerf");
    }

    public static int packRotation(MediaInfo info) {
        // Writes the packed value into info.qmax and returns it: orientation in the low byte, peer
        // rotation in the next, e.g. orientation 1 and rotation 2 give 1 | 512 = 513; higher bits
        // of either are dropped.
        return info.qmax = (info.orientation & 255) | (getPeerDisplayRotation() << 8 & 0xFF00);
    }

    public static int getFrameAspect() {
        return (Integer) PlayerBase.getInstance().getConfig("frameAspect");
    }

    public static int getPlayTracks() {
        return (Integer) PlayerBase.getInstance().getConfig("playTracks");
    }
}
