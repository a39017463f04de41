package com.cylara.acsdk.media;

/**
 * Receives the messages of one action.
 */
public interface JsonCallback<T> {
    void onMessage(T message);
}
