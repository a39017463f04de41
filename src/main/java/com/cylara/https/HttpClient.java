/*
 * create always returns an OkHttpClientImpl. All callers of getOkHttpClient share one lazily built
 * OkHttpClient.
 */
package com.cylara.https;

import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * One request over the shared okhttp3 client (OkHttpClientImpl): set url, headers and postData,
 * call get or post, then read responseCode and responseBody.
 */
public abstract class HttpClient {

    public static boolean debugEnabled = false;
    private static volatile OkHttpClient sOkHttpClient;

    public final String url;
    public Map<String, String> headers;
    public String postData;
    /**
     * -1 fails isSuccessful, which accepts only 200 to 299: 204 passes, 301 fails.
     */
    public int responseCode = -1;
    public String responseBody;
    protected final boolean logEnabled;
    protected String logTag = "";
    protected String description = "";

    public HttpClient(boolean logEnabled, String url) {
        this.logEnabled = logEnabled;
        this.url = url;
    }

    public static HttpClient create(boolean logEnabled, String url) {
        return new OkHttpClientImpl(logEnabled, url);
    }

    /**
     * Double-checked locking: the unlocked read skips the lock once the client is built, and the
     * second check under the lock stops two racing threads from each building one. volatile makes
     * the finished instance visible to other threads.
     */
    public static OkHttpClient getOkHttpClient() {
        if (sOkHttpClient == null) {
            synchronized (HttpClient.class) {
                if (sOkHttpClient == null) {
                    sOkHttpClient = new OkHttpClient();
                }
            }
        }
        return sOkHttpClient;
    }

    public abstract HttpClient get(int requestCode);

    public abstract HttpClient post(int requestCode);

    public boolean isSuccessful() {
        return responseCode >= 200 && responseCode < 300;
    }

    @Override
    public String toString() {
        return description;
    }
}
