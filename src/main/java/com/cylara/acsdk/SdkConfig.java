/*
 * Holds the player settings that LaunchArgs.apply reads from the launch arguments: perf flags,
 * audio format, microphone and camera ids, and two texture switches. One instance lives in AcsSdk,
 * and load overwrites only the keys the bundle holds, so the other values carry over from earlier
 * launches.
 */
package com.cylara.acsdk;

import android.os.Bundle;

/**
 * Player config taken from the launch arguments. A negative perf flag leaves the player's own
 * setting, and a non-positive audio value leaves the recorder's default.
 */
public final class SdkConfig {
    public static class PerfConfig {
        /**
         * -1 is the start value, so the player keeps its own perf settings until a launch sends a
         * flag.
         */
        public int ctrlPerf = -1;
        public int audioPerf = -1;
        public int videoPerf = -1;
    }

    public static class AudioConfig {
        /**
         * These start at 0, which as a non-positive value keeps the recorder's default.
         */
        public int sampleRate;
        public int channels;
        public int bitrate;
    }

    public static class DeviceConfig {
        public int id;
    }

    private final PerfConfig perf = new PerfConfig();
    private final AudioConfig audio = new AudioConfig();
    private final DeviceConfig microphone = new DeviceConfig();
    private final DeviceConfig camera = new DeviceConfig();
    public boolean textureTransform;
    public boolean textureTransparent;

    public PerfConfig getPerf() {
        return perf;
    }

    public AudioConfig getAudio() {
        return audio;
    }

    public DeviceConfig getMicrophone() {
        return microphone;
    }

    public DeviceConfig getCamera() {
        return camera;
    }

    void load(Bundle args) {
        // Each getInt falls back to the current value. For example, a bundle that holds only
        // audioBitrate changes just the bitrate.
        perf.ctrlPerf = args.getInt("ctrlPerf", perf.ctrlPerf);
        perf.audioPerf = args.getInt("audioPerf", perf.audioPerf);
        perf.videoPerf = args.getInt("videoPerf", perf.videoPerf);
        audio.sampleRate = args.getInt("audioSampleRate", audio.sampleRate);
        audio.channels = args.getInt("audioChannels", audio.channels);
        audio.bitrate = args.getInt("audioBitrate", audio.bitrate);
        microphone.id = args.getInt("microphoneId", microphone.id);
        camera.id = args.getInt("cameraId", camera.id);
        textureTransform = args.getBoolean("textureTransform", textureTransform);
        textureTransparent = args.getBoolean("textureTransparent", textureTransparent);
    }
}
