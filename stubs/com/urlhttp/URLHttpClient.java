// Stand-in for the closed com.urlhttp HTTP client library (no registry serves it): the client,
// which sends each Request on okhttp3 and answers through its CallBack.
package com.urlhttp;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class URLHttpClient {

    private static final String TAG = "URLHttpClient";

    private final OkHttpClient client;

    private URLHttpClient(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Sends the request on okhttp's worker threads. A 2xx answer goes to onSuccess with its body;
     * any other answer to onFailure with its code, and a failed call to onFailure(-1, message).
     */
    public void enqueue(Request request, final CallBack callBack) {
        client.newCall(request.request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onFailure(-1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try (ResponseBody responseBody = response.body()) {
                    body = responseBody == null ? "" : responseBody.string();
                } catch (IOException e) {
                    callBack.onFailure(-1, e.getMessage());
                    return;
                }
                if (response.isSuccessful()) {
                    callBack.onSuccess(body);
                } else {
                    callBack.onFailure(response.code(), body.isEmpty() ? response.message() : body);
                }
            }
        });
    }

    /** Cancels the calls in flight (they fail with -1) and closes idle connections. */
    public void release() {
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
    }

    /**
     * Runs after the caller's interceptors: drops the headers the Request removed, applies its
     * timeouts and logs at the client's level.
     */
    private static final class RequestInterceptor implements Interceptor {

        private final LogLevel logLevel;

        RequestInterceptor(LogLevel logLevel) {
            this.logLevel = logLevel;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            okhttp3.Request request = chain.request();
            Request own = request.tag(Request.class);
            if (own != null) {
                okhttp3.Request.Builder builder = request.newBuilder();
                for (String name : own.removedHeaders) {
                    builder.removeHeader(name);
                }
                request = builder.build();
                if (own.connectTimeOut > 0) {
                    chain = chain.withConnectTimeout(own.connectTimeOut, TimeUnit.SECONDS);
                }
                if (own.readTimeOut > 0) {
                    chain = chain.withReadTimeout(own.readTimeOut, TimeUnit.SECONDS);
                }
            }
            Response response = chain.proceed(request);
            if (logLevel != LogLevel.NONE) {
                Log.d(TAG, request.method() + " " + request.url() + " -> " + response.code());
                if (logLevel == LogLevel.BODY) {
                    Log.d(TAG, response.peekBody(1024 * 1024).string());
                }
            }
            return response;
        }
    }

    public static final class Builder {

        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        private LogLevel logLevel = LogLevel.NONE;

        public Builder connectTimeOut(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public Builder readTimeOut(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            builder.addInterceptor(interceptor);
            return this;
        }

        public Builder logLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public URLHttpClient build() {
            return new URLHttpClient(builder.addInterceptor(new RequestInterceptor(logLevel)).build());
        }
    }
}
