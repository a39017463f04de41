/*
 * Immutable outcome of one request, handed to ResponseCallback. A non-null error goes with the -1
 * status, while body carries the response text.
 */
package com.sq.api.core;

/**
 * 一次 HTTP 请求的结果：状态码（请求未完成时为 -1）、响应体文本与失败原因
 */
public class HttpResponse {
    private final int statusCode;
    private final String body;
    private final Throwable error;

    public HttpResponse(int statusCode, String body, Throwable error) {
        this.statusCode = statusCode;
        this.body = body;
        this.error = error;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Despite its name, this returns the body as text, the same string given to the constructor.
     */
    public String getBodyByteString() {
        return body;
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public String toString() {
        // The whole body is included, so large responses produce long strings.
        return "HttpResponse{statusCode=" + statusCode + ", body=" + body + ", error=" + error + '}';
    }
}
