package com.cylara.acsdk.adapter;

import com.cylara.acsdk.core.MediaInfo;

/**
 * Tells the player the format the microphone records in, so it can open its uplink.
 */
public final class AudioAdapter {
    private static final AudioAdapter INSTANCE = new AudioAdapter();

    public static AudioAdapter getInstance() {
        return INSTANCE;
    }

    public void setRecordInfo(MediaInfo info) {
        PlayerBase.getInstance().microphoneOpen(info);
    }

    /**
     * The tracks that play, as media bits: 3 plays audio and video, 2 only video (voice muted).
     */
    public void setVoiceMode(int mode) {
        PlayerBase.getInstance().setPlayTracks(mode);
    }
}
