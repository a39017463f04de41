package com.cylara.acsdk.helper;

/**
 * Sends an extend message to the cloud app over the session this client is streaming.
 */
public final class OfflineMessageSender {
    private OfflineMessageSender() {
    }

    public static void send(String data) {
        ExtendHandler.sendToCloudApp(data);
    }
}
