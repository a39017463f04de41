package com.cylara.acsdk.helper;

import com.cylara.acsdk.adapter.PlayerBase;

/**
 * Names the distribution channel of a launch to the player and in the trace.
 */
public final class ChannelHelper {
    private ChannelHelper() {
    }

    public static void setup(String channel, TraceLog trace) {
        PlayerBase.getInstance().setConfig("channel", channel);
        if (trace != null) {
            trace.log("[channel]" + channel);
        }
    }
}
