package com.cylara.acsdk.media;

import android.media.AudioTrack;

import com.cylara.utils.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Plays and pauses the AudioTracks of the players and keeps every track not yet released, so a
 * session end can release whatever a player left behind.
 */
public final class AudioTrackTracker {
    private static final Set<AudioTrack> tracks = new HashSet<>();

    private AudioTrackTracker() {
    }

    public static synchronized void attach(String tag, AudioTrack track) {
        tracks.add(track);
        try {
            track.play();
        } catch (IllegalStateException e) {
            Log.warn(tag, "AudioTrack.play() " + e);
        }
    }

    public static synchronized void detach(String tag, AudioTrack track) {
        try {
            track.pause();
            track.flush();
        } catch (IllegalStateException e) {
            Log.warn(tag, "AudioTrack.pause() " + e);
        }
    }

    public static synchronized void release(String tag, AudioTrack track) {
        tracks.remove(track);
        track.release();
    }

    static synchronized void releaseAll(String tag) {
        for (AudioTrack track : tracks) {
            Log.info(tag, "release " + track);
            track.release();
        }
        tracks.clear();
    }
}
