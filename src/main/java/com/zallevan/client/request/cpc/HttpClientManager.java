/*
 * A request goes from call through join and toJson on the caller's thread, then to post, which
 * writes the body over HttpURLConnection and reads the reply into an HttpResponse. sign adds an
 * HMAC header when the headers carry a signKey. One shared instance holds baseUrl, which
 * getBaseUrl fills lazily from HttpConfig and refreshDomain fills on demand. post catches every
 * Exception and reports a transport failure as status -1. The blocking path of call turns that
 * status into a thrown ForceCloseException.
 */
package com.zallevan.client.request.cpc;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.config.SdkInitConfig;
import com.zallevan.client.exception.ForceCloseException;
import com.zallevan.client.request.IRequest;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;
import com.sq.api.core.HttpResponse;
import com.sq.api.core.callbak.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Sends the CPC API requests: a JSON body built from a Bundle, POSTed to the worker domain of
 * HttpConfig (or to the domain a caller names). With a callback the call runs on a worker thread
 * and the callback gets the response; without one the body is returned and a failure throws.
 */
public final class HttpClientManager {
    private static final String TAG = "HttpClientManager";

    /**
     * It is volatile so that a value refreshDomain writes on one thread is seen by getBaseUrl on
     * another. An empty value means nothing has been fetched yet.
     */
    private volatile String baseUrl = "";

    private HttpClientManager() {
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches Holder, and class
     * initialisation makes that creation happen once.
     */
    private static final class Holder {
        private static final HttpClientManager INSTANCE = new HttpClientManager();
    }

    public static HttpClientManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Takes the worker domain that HttpConfig now holds for its environment.
     */
    public void refreshDomain() {
        // With no cloud environment set, the current baseUrl is kept, which may be an earlier
        // domain or "".
        if (HttpConfig.getCloudEnv() == null) {
            return;
        }
        baseUrl = HttpConfig.getBaseUrl();
        Log.info(TAG, "refreshDomain " + baseUrl);
    }

    public String getBaseUrl() {
        // The domain is fetched on first use, and the result stays "" while HttpConfig still has
        // no environment.
        if (TextUtils.isEmpty(baseUrl)) {
            refreshDomain();
        }
        return baseUrl;
    }

    public String call(String domain, String path, Map<String, String> headers, Bundle params, final ResponseCallback callback) {
        // A null or empty domain falls back to the shared base url. The body becomes a String
        // here, so later changes to params do not reach the request.
        final String url = join(TextUtils.isEmpty(domain) ? getBaseUrl() : domain, path);
        final String body = toJson(params).toString();
        // With no callback the request blocks the current thread and its body is returned.
        if (callback == null) {
            HttpResponse response = post(url, headers, body);
            // Any status other than 200, including -1 from a failed connection, becomes a
            // ForceCloseException with code 5021307, the url, the status and the error.
            if (response.getStatusCode() != 200) {
                // sneakyThrow lets the exception leave call without a throws clause, and the throw
                // in front tells the compiler that this path ends.
                throw sneakyThrow(new ForceCloseException(5021307, url + " " + response.getStatusCode() + " " + response.getError()));
            }
            return response.getBodyByteString();
        }
        // The request runs on TaskExecutor and the callback is invoked on that worker thread with
        // whatever post returns, including -1 on failure. call itself returns null at once.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(post(url, headers, body));
            }
        });
        return null;
    }

    private static String join(String domain, String path) {
        String base = domain.startsWith("http") ? domain : "https://" + domain.trim();
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        }
        return base + path;
    }

    private static JSONObject toJson(Bundle params) {
        JSONObject json = new JSONObject();
        // Null params give an empty object, so the body is "{}".
        if (params == null) {
            return json;
        }
        for (String key : params.keySet()) {
            // Keys that IRequest.isCallerCredential accepts never enter the body.
            if (IRequest.isCallerCredential(key)) {
                continue;
            }
            try {
                // JSONObject.wrap turns collections, arrays and maps into JSON types. A key whose
                // put throws is logged and left out, and the request still goes ahead.
                json.put(key, JSONObject.wrap(params.get(key)));
            } catch (Exception e) {
                Log.info(TAG, "skip param " + key);
            }
        }
        return json;
    }

    // The body is signed with the key of the caller (HMAC-SHA256 of timestamp + body).
    private static String sign(String key, String timestamp, String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        byte[] digest = mac.doFinal((timestamp + body).getBytes("UTF-8"));
        // Each byte becomes two lowercase hex digits, so the 32-byte digest yields a 64-character
        // sign. %02x formats a negative byte as unsigned, so -1 prints as "ff".
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The result is an HttpResponse either way: the status code and UTF-8 body on a reply, or -1,
     * "" and the exception when anything throws.
     */
    private HttpResponse post(String url, Map<String, String> headers, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(SdkInitConfig.getConfigItem().httpTimeout);
            connection.setReadTimeout(SdkInitConfig.getConfigItem().httpReadTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The timestamp is captured once, so the header and the signed text agree.
            String timestamp = String.valueOf(System.currentTimeMillis());
            connection.setRequestProperty("timestamp", timestamp);
            String signKey = null;
            // The signKey entry is used only for signing and is never sent as a header. Entries
            // with null values are skipped, and a null headers map throws here, which ends in the
            // -1 response.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if ("signKey".equals(header.getKey())) {
                    signKey = header.getValue();
                } else if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // With no signKey, or an empty one, the request goes unsigned.
            if (!TextUtils.isEmpty(signKey)) {
                connection.setRequestProperty("sign", sign(signKey, timestamp, body));
            }
            // try-with-resources closes the request stream before getResponseCode, which then
            // waits for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, which may be null, and
            // then the body stays empty.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream; the loop also stops on a zero-length
                // read.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    content.write(buffer, 0, n);
                }
                in.close();
            }
            Log.info(TAG, "post " + url + " -> " + code);
            // The error is null here even for 4xx and 5xx statuses, so the status alone tells the
            // outcome.
            return new HttpResponse(code, content.toString("UTF-8"), null);
        } catch (Exception e) {
            Log.info(TAG, "post " + url + " failed " + e);
            return new HttpResponse(-1, "", e);
        } finally {
            // The connection is released after success and after failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked or not, is rethrown as it
     * is. The declared RuntimeException is never actually returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
