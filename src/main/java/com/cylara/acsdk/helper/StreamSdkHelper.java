package com.cylara.acsdk.helper;

import org.json.JSONObject;

/**
 * Messages from the SDK to the app running on the cloud device, over the playing session.
 */
public final class StreamSdkHelper {
    private StreamSdkHelper() {
    }

    public static void send(JSONObject json) {
        ExtendHandler.sendToCloudApp(json.toString());
    }

    public static void send(String message) {
        ExtendHandler.sendToCloudApp(message);
    }
}
