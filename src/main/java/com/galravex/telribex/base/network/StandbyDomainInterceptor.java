package com.galravex.telribex.base.network;

import android.util.Log;

import com.galravex.telribex.util.TelriBexUrlConstant;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * When a request to the platform host cannot be sent (no connection, DNS or TLS failure), it is
 * sent once more to the standby host with the same path and query. Without a standby host, or for
 * other hosts, the failure goes on to the caller.
 */
public class StandbyDomainInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            return chain.proceed(request);
        } catch (IOException e) {
            HttpUrl standby = parse(TelriBexUrlConstant.getStandbyHost());
            HttpUrl common = parse(TelriBexUrlConstant.getCommonHost());
            if (standby == null || common == null || !sameOrigin(request.url(), common)
                    || sameOrigin(standby, common)) {
                throw e;
            }
            HttpUrl url = request.url().newBuilder()
                    .scheme(standby.scheme())
                    .host(standby.host())
                    .port(standby.port())
                    .build();
            Log.d("SDKTelriBex", "switch to standby domain: " + url);
            return chain.proceed(request.newBuilder().url(url).build());
        }
    }

    private static boolean sameOrigin(HttpUrl a, HttpUrl b) {
        return a.scheme().equals(b.scheme()) && a.host().equals(b.host()) && a.port() == b.port();
    }

    private static HttpUrl parse(String url) {
        return url == null ? null : HttpUrl.parse(url);
    }
}
