package com.cylara.acsdk.player;

import com.cylara.acsdk.core.FrameSample;

/**
 * Hears when a record channel (1 microphone, 2 camera) opens or closes, and each raw sample the
 * microphone records.
 */
public interface RecordCallback {
    void onRecordOpened(int type);

    void onRecordClosed(int type);

    void onRecordSample(int trackId, FrameSample sample);
}
