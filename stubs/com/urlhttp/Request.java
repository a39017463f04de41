// Stand-in for the closed com.urlhttp HTTP client library (no registry serves it): one request
// (url, headers, GET query or body, per-request timeouts), built into an okhttp3 request.
package com.urlhttp;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.HttpUrl;

public final class Request {

    final okhttp3.Request request;
    /** Left out of the request even when an interceptor adds them (URLHttpClient applies this last). */
    final Set<String> removedHeaders;
    /** Seconds; 0 keeps the client's timeout. */
    final int connectTimeOut;
    final int readTimeOut;

    private Request(Builder builder, okhttp3.Request.Builder request) {
        this.removedHeaders = builder.removedHeaders;
        this.connectTimeOut = builder.connectTimeOut;
        this.readTimeOut = builder.readTimeOut;
        this.request = request.tag(Request.class, this).build();
    }

    public static final class Builder {

        private String url;
        private final Headers.Builder headers = new Headers.Builder();
        private final Set<String> removedHeaders = new HashSet<>();
        private String method = "GET";
        private Map<String, Object> query;
        private RequestBody body;
        private int connectTimeOut;
        private int readTimeOut;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder addHeader(Map<String, String> headers) {
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    this.headers.add(entry.getKey(), entry.getValue());
                }
            }
            return this;
        }

        public Builder removeHeader(String name) {
            headers.removeAll(name);
            removedHeaders.add(name);
            return this;
        }

        /** A GET whose params go into the url's query string as String.valueOf(value). */
        public Builder get(Map<String, Object> params) {
            method = "GET";
            query = params;
            body = null;
            return this;
        }

        public Builder post(RequestBody body) {
            method = "POST";
            this.body = body;
            return this;
        }

        public Builder put(RequestBody body) {
            method = "PUT";
            this.body = body;
            return this;
        }

        public Builder connectTimeOut(int seconds) {
            connectTimeOut = seconds;
            return this;
        }

        public Builder readTimeOut(int seconds) {
            readTimeOut = seconds;
            return this;
        }

        /** Throws IllegalArgumentException for a url that is not http or https. */
        public Request build() {
            HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
            if (query != null) {
                for (Map.Entry<String, Object> entry : query.entrySet()) {
                    httpUrl.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            return new Request(this, new okhttp3.Request.Builder()
                    .url(httpUrl.build())
                    .headers(headers.build())
                    .method(method, body == null ? null : body.body));
        }
    }
}
