package com.cylara.acsdk;

/**
 * The player screen's view of the launch options.
 */
public final class StreamSdkOptions {
    private StreamSdkOptions() {
    }

    public static boolean isSoftInputEnabled() {
        return AcsSdk.getInstance().getOptions().softInput;
    }

    public static boolean useNativeOrientation() {
        return AcsSdk.getInstance().getOptions().nativeOrientation;
    }

    /**
     * The media bits (1 audio, 2 video) paused while the screen is in the background.
     */
    public static int getPauseOption() {
        return AcsSdk.getInstance().getOptions().pauseOption;
    }
}
