package com.cylara.acsdk.media;

/**
 * Frees the media resources a session may have left at its end.
 */
public final class MediaResources {
    private MediaResources() {
    }

    public static void release() {
        AudioTrackTracker.releaseAll("MediaResources");
    }
}
