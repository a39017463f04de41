package com.calvevia.sdk.net;

/**
 * The outcome of a request: onSuccess(http code, http message, body) for a 2xx answer,
 * onFailure(http code or -1, message) otherwise.
 */
public interface Response {

    void onSuccess(int code, String message, String body);

    void onFailure(int code, String message);
}
