package com.cylara.acsdk.helper;

import org.json.JSONObject;

/**
 * Messages to the helper app on the cloud device: text and payloads go as app messages, JSON as
 * an extra message and codes as an int array.
 */
public final class HelperObserver {
    private HelperObserver() {
    }

    public static void sendHelperMessage(String content) {
        ExtendHandler.sendToCloudApp(content);
    }

    public static void sendHelperPayload(String content) {
        ExtendHandler.sendToCloudApp(content);
    }

    public static void sendHelperJson(JSONObject json) {
        ExtendHandler.sendExtraMessage(json);
    }

    public static void sendHelperTyped(int... codes) {
        ExtendHandler.sendIntArray(codes);
    }
}
