package com.cylara.acsdk.adapter;

import android.os.Bundle;

import com.cylara.acsdk.core.MediaInfo;

import org.json.JSONObject;

/**
 * Session settings handed to the player before and during a launch.
 */
public final class AdapterConfig {
    private AdapterConfig() {
    }

    public static void setDeviceType(String devType) {
        PlayerConfig.setDevType(devType);
    }

    public static void setMtu(int mtu) {
        PlayerConfig.setMtu(mtu);
    }

    /**
     * Keeps the peer rotation from the upper byte of qmax, which packRotation reads back.
     */
    public static void setMediaInfo(MediaInfo info) {
        PlayerBase.getInstance().setConfig("peerDisplayRotation", (info.qmax >> 8) & 0xFF);
    }

    public static JSONObject toLaunchParams(Bundle args) {
        return PlayerConfig.parseBundle(args);
    }
}
