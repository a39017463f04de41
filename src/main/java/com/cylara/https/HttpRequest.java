package com.cylara.https;

import java.util.Map;

/**
 * One request over HttpURLConnection (HttpUrlConnectionImpl): set headers and requestBody, call
 * get or post with a timeout in milliseconds, then read responseCode and responseBody.
 */
public abstract class HttpRequest {

    public static boolean logHeaders = false;

    public final String requestUrl;
    public Map<String, String> headers;
    public String requestBody;
    public int responseCode = -1;
    public String responseBody;
    protected final boolean logEnabled;
    protected int bufferSize = 4096;
    protected String requestId = "";
    protected String description = "";

    public HttpRequest(boolean logEnabled, String requestUrl) {
        this.logEnabled = logEnabled;
        this.requestUrl = requestUrl;
    }

    public abstract HttpRequest get(int timeoutMills);

    public abstract HttpRequest post(int timeoutMills);

    public boolean isSuccessful() {
        return responseCode >= 200 && responseCode < 300;
    }

    @Override
    public String toString() {
        return description;
    }
}
