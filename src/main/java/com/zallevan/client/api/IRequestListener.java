package com.zallevan.client.api;

/**
 * Result of an asynchronous request of the client: the raw reply on success, an error text
 * (often a {"code","message"} JSON) on failure. Upload progress arrives through onProgress.
 */
public interface IRequestListener {

    void onSuccess(String result);

    void onError(String message);

    default void onProgress(String uploadModel, float progress) {
    }
}
