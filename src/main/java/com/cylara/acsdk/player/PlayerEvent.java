package com.cylara.acsdk.player;

import com.cylara.acsdk.adapter.AcsPlayer;

/**
 * A native event of the session: its stream, type and arguments.
 */
public class PlayerEvent {
    public final int streamId;
    public final int type;
    public final AcsPlayer.AcsArgs args;

    public PlayerEvent(int streamId, int type, AcsPlayer.AcsArgs args) {
        this.streamId = streamId;
        this.type = type;
        this.args = args;
    }
}
