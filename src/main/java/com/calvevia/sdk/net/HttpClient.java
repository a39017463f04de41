/*
 * Performs one blocking HTTP exchange for a RequestBase and returns the status code, status
 * message and body as text. It does not judge the status; RequestManager does that and calls it
 * from its worker pool.
 */
package com.calvevia.sdk.net;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends a RequestBase over HttpURLConnection: GET puts the params in the query, other methods in
 * the body.
 */
public class HttpClient {

    /**
     * An HTTP answer as read; body is empty when the server sent no readable stream.
     */
    public static class Result {
        public final int code;
        public final String message;
        public final String body;

        Result(int code, String message, String body) {
            this.code = code;
            this.message = message;
            this.body = body;
        }
    }

    public Result execute(RequestBase request) throws IOException {
        boolean get = "GET".equalsIgnoreCase(request.getMethod());
        String url = request.getUrlString();
        // A url that already holds '?' gets '&', e.g. /a?x=1 with params y=2 becomes /a?x=1&y=2.
        if (get && !TextUtils.isEmpty(request.getParams())) {
            url += (url.contains("?") ? "&" : "?") + request.getParams();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // toUpperCase lets callers pass "post", matching the case-blind GET test above.
            connection.setRequestMethod(request.getMethod().toUpperCase());
            // The same timeout, in milliseconds, applies to both connecting and reading.
            connection.setConnectTimeout(request.getTimeOut());
            connection.setReadTimeout(request.getTimeOut());
            if (request.getClientInfo() != null) {
                for (Map.Entry<String, String> header : request.getClientInfo().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (!get) {
                // Null params send an empty body rather than failing.
                byte[] body = request.getParams() == null ? new byte[0]
                        : request.getParams().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getDataType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            // From 400 up, HttpURLConnection gives the answer on the error stream, where
            // getInputStream would throw. getErrorStream can be null, and read turns that into an
            // empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Result(code, connection.getResponseMessage(), read(in));
        } finally {
            // Runs on every path, including when reading throws.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
