package com.zallevan.client.utils;

/**
 * State the upload sockets read besides ObsUploader's own: the screen-on time that lets a socket
 * closed by the screen going off reconnect at once (UploadWsClient.isScreenOnRecently).
 */
public class UploadStateHolder {
    private static final UploadStateHolder INSTANCE = new UploadStateHolder();

    public static UploadStateHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Called on each upload init: makes sure the screen broadcasts are watched (registering twice
     * does nothing).
     */
    public void reset() {
        ScreenMonitor.getInstance().register();
    }
}
