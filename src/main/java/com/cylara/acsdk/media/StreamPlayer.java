/*
 * Feeds pushed samples into a MediaManager and opens each track with its stored format on the
 * first sample after a reset, close or release.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;
import java.util.Arrays;
import android.view.SurfaceView;

import com.cylara.acsdk.core.StreamSample;

/**
 * Plays pushed samples of tracks 1 (audio) and 2 (video) into a SurfaceView. A track opens with
 * its format on its first sample.
 */
public class StreamPlayer {
    private final MediaManager media = new MediaManager();
    /**
     * Indexed by track id, so slot 0 is unused; a track id outside 0 to 2 throws.
     */
    private final Bundle[] formats = new Bundle[3];
    private final boolean[] opened = new boolean[3];
    private SurfaceView surfaceView;

    /**
     * 901 plays audio and video, 902 video only.
     */
    public synchronized void resetBuffer(int mode) {
        // Every track is reopened with its stored format on its next pushed sample.
        Arrays.fill(opened, false);
        media.addModule(MediaManager.SURFACE_VIEW_PLAYER);
        if (mode != 902) {
            media.addModule(MediaManager.AUDIO_TRACK_PLAYER);
        }
        media.setDisplayView(surfaceView);
    }

    public synchronized void bindSurfaceView(SurfaceView view) {
        surfaceView = view;
        media.setDisplayView(view);
    }

    public synchronized void setTrackFormat(int track, Bundle format) {
        formats[track] = format;
    }

    public synchronized void pushSample(int track, StreamSample sample) {
        // A sample that arrives before its format is queued without opening the track.
        if (!opened[track] && formats[track] != null) {
            media.open(track, formats[track]);
            opened[track] = true;
        }
        media.queueSample(track, sample);
    }

    public synchronized void closeStream(int track) {
        media.close(track);
        // Cleared so the next pushSample opens the track again.
        opened[track] = false;
    }

    public synchronized void unbindStream(int track) {
        media.release(track);
        opened[track] = false;
    }
}
