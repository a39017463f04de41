/*
 * Runs HttpClient GET and POST requests through the shared OkHttp client returned by
 * HttpClient.getOkHttpClient. It reads the inherited url, headers, postData and logEnabled fields,
 * and stores the status and text body in responseCode and responseBody. Both methods return this
 * so the caller can chain and read those fields. buildRequest runs before sending and sets logTag
 * and description, which the later log lines use. Failures are caught and logged rather than
 * thrown.
 */
package com.cylara.https;

import android.text.TextUtils;

import com.zallevan.client.api.StringBuilderHelper;
import com.zallevan.client.api.StringInfoLogHelper;
import com.cylara.utils.IoUtils;
import com.cylara.utils.Log;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;


public final class OkHttpClientImpl extends HttpClient {

    public OkHttpClientImpl(boolean logEnabled, String url) {
        super(logEnabled, url);
    }

    /**
     * Applies the inherited headers with header(), which replaces any earlier value of the same
     * name, so a caller's Content-Length or Content-Type overrides the one post set.
     */
    private Request buildRequest(Request.Builder builder) {

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }

        Request request = builder.build();
        // logTag is set only here, so an exception before buildRequest is logged with the tag from
        // a previous request, or null.
        logTag = new StringBuilder("[").append(request.hashCode()).append("]").toString();
        description = logTag + "[" + request.method() + "," + request.url() + "]";
        logHeaders(logTag, request);
        return request;
    }

    @Override
    public HttpClient post(int requestCode) {
        Response response = null;
        try {
            RequestBody requestBody;
            // Empty postData is sent as a zero-length body with no media type.
            if (TextUtils.isEmpty(postData)) {
                requestBody = RequestBody.create(null, "");
            } else {
                // The media type comes from a caller Content-Type without its parameters, e.g.
                // "text/plain; charset=utf-8" becomes "text/plain"; the default is
                // application/json. getBytes uses the platform charset.
                requestBody = RequestBody.create(MediaType.parse(headers == null || !headers.containsKey("Content-Type") ? "application/json" : headers.get("Content-Type").split(";")[0]),
                        postData.getBytes());
            }
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url).method("POST", requestBody);

            // Content-Length is taken from the built body, so it matches the bytes of postData.
            requestBuilder.addHeader("Content-Length", String.valueOf(requestBody.contentLength()));
            Request request = buildRequest(requestBuilder);
            if (logEnabled) {
                Log.info("OkHttpClientImpl", toString() + (TextUtils.isEmpty(postData) ? "" : postData));
            }

            Call call = HttpClient.getOkHttpClient().newCall(request);
            // execute blocks the calling thread until the reply headers arrive.
            response = call.execute();
            handleResponse(response);
        } catch (Exception e) {
            Log.error("OkHttpClientImpl", logTag + e);
            e.printStackTrace();
        }
        finally {
            // The response is closed here after handleResponse has read the whole body.
            IoUtils.closeQuietly(response);
        }

        // On failure responseCode and responseBody are not reset here, so they may hold values
        // from an earlier call.
        return this;
    }

    @Override
    public HttpClient get(int requestCode) {
        Response response = null;
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url).method("GET", null);
            Request request = buildRequest(requestBuilder);
            if (logEnabled) {
                Log.info("OkHttpClientImpl", toString());
            }

            Call call = HttpClient.getOkHttpClient().newCall(request);
            response = call.execute();
            handleResponse(response);
        } catch (Exception e) {
            Log.error("OkHttpClientImpl", logTag + e);
            e.printStackTrace();
        }
        finally {
            IoUtils.closeQuietly(response);
        }

        return this;
    }

    /**
     * Logs only the first value of each header, and only when HttpClient.debugEnabled is set,
     * whatever the instance's logEnabled is.
     */
    private static void logHeaders(String tag, Request request) {
        if (!HttpClient.debugEnabled) {
            return;
        }

        Headers headers = request.headers();
        for (String k : headers.names()) {
            List<String> vals = headers.values(k);
            StringInfoLogHelper.appendAndLogInfo(StringBuilderHelper.concatStrings(tag, k, "="),
                    vals != null && !vals.isEmpty() ? vals.get(0) : "", "OkHttpClientImpl");
        }
    }

    private void handleResponse(Response response) throws IOException {
        // The code is stored before the body is read, so an IOException while reading leaves the
        // new code with the old responseBody.
        responseCode = response.code();
        response.headers().toMultimap();
        ResponseBody body = response.body();
        // body.string() reads the whole body into memory; a missing body is stored as an empty
        // string.
        responseBody = body != null ? body.string() : "";

        if (logEnabled) {
            StringInfoLogHelper.appendAndLogInfo(
                    new StringBuilder().append(logTag).append("[").append(responseCode).append("]"),
                    responseBody,
                    "OkHttpClientImpl");
        }
    }
}
