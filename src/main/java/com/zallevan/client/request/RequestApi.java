package com.zallevan.client.request;

import android.os.Bundle;

import com.zallevan.client.api.IRequestListener;

/**
 * Asynchronous platform calls of the running session.
 */
public final class RequestApi {

    private RequestApi() {
    }

    /**
     * 设置挂机时长: runs setAFKTime of the current request on a worker thread.
     */
    public static void setAfkTime(Bundle params, IRequestListener listener) {
        RequestManager.requestAfkTime(params, listener);
    }
}
