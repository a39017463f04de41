package com.cylara.acsdk.core;

/**
 * Media type bits shared by the player: bit value 1 is audio and bit value 2 is video. The same
 * bits make up the stream flags (play tracks) and the pause masks.
 */
public final class AcsCore {
    public static final int AUDIO = 1;
    public static final int VIDEO = 2;

    private AcsCore() {
    }

    public static boolean hasAudio(int type) {
        return (type & AUDIO) != 0;
    }

    public static boolean hasVideo(int type) {
        return (type & VIDEO) != 0;
    }

    public static boolean isAudioEnabled(int streamFlags) {
        return hasAudio(streamFlags);
    }

    public static boolean isVideoEnabled(int streamFlags) {
        return hasVideo(streamFlags);
    }
}
