/*
 * Single-method callback that hands back one result of type T.
 */
package com.cylara.acsdk.media;

public interface ResultCallback<T> {
    void onResult(T result);
}
