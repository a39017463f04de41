/*
 * Holds the two effect switches and, on attach, creates and enables each switched-on effect the
 * device supports for the given audio session.
 */
package com.cylara.acsdk.media.record;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

/**
 * Echo cancelling and noise suppression on a recording session, where the device offers them.
 */
public final class AudioEffects {
    private boolean echoCancelerEnabled;
    private boolean noiseSuppressorEnabled;
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;

    public void setEchoCancelerEnabled(boolean enabled) {
        echoCancelerEnabled = enabled;
    }

    public void setNoiseSuppressorEnabled(boolean enabled) {
        noiseSuppressorEnabled = enabled;
    }

    public void attach(int sessionId) {
        // Frees the effects of an earlier session first, so attach can be called again; switches
        // changed later apply only on the next attach.
        release();
        if (echoCancelerEnabled && AcousticEchoCanceler.isAvailable()) {
            echoCanceler = AcousticEchoCanceler.create(sessionId);
            // create can return null, which leaves this effect off.
            if (echoCanceler != null) {
                echoCanceler.setEnabled(true);
            }
        }
        if (noiseSuppressorEnabled && NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(sessionId);
            if (noiseSuppressor != null) {
                noiseSuppressor.setEnabled(true);
            }
        }
    }

    /**
     * Each effect is nulled after release, so calling this again does nothing.
     */
    public void release() {
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
    }
}
