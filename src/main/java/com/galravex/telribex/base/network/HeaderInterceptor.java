/*
 * Holds shared headers in insertion order and rebuilds each request with any of them it lacks
 * before passing it down the OkHttp chain.
 */
package com.galravex.telribex.base.network;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the shared headers (e.g. "device: android") to every request that does not set them
 * itself.
 */
public class HeaderInterceptor implements Interceptor {

    /**
     * Adding a key again replaces its value but keeps its first position.
     */
    private final Map<String, String> mHeaders = new LinkedHashMap<>();

    public void addHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
            // A header set on the request wins, e.g. a request already sending "device: ios" keeps
            // that value.
            if (request.header(entry.getKey()) == null) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        return chain.proceed(builder.build());
    }
}
