// Stand-in for the closed com.urlhttp HTTP client library (no registry serves it): the result
// callback of URLHttpClient.enqueue.
package com.urlhttp;

/**
 * onSuccess gets the body of a 2xx answer; onFailure gets the status code and the body (or the
 * reason phrase) of any other answer, or -1 and the error's message when no answer came. Both run
 * on the client's worker thread.
 */
public interface CallBack {

    void onSuccess(String result);

    void onFailure(int code, String message);
}
