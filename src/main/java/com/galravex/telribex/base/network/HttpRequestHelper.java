/*
 * Builds HTTP requests and queues them through one static URLHttpClient that all helper instances
 * share. init() creates that client lazily, and release() discards it. Almost every send method
 * returns silently on an empty url, calls init() so the client exists, builds a body (query map,
 * form, JSON, protobuf bytes or multipart), and enqueues it with the caller's CallBack.
 * sendPutFileRequest is the exception: it hands the file to an ImageUploadTask instead.
 * onHandleParams signs a parameter map with the app key and replaces it with a single encrypted
 * "rsa_params" entry. onHandleParamsWithoutRSA only adds the signature.
 */
package com.galravex.telribex.base.network;

import android.text.TextUtils;
import android.util.Log;

import com.urlhttp.CallBack;
import com.urlhttp.FormBody;
import com.urlhttp.JsonBody;
import com.urlhttp.LogLevel;
import com.urlhttp.MultipartBody;
import com.urlhttp.Request;
import com.urlhttp.RequestBody;
import com.urlhttp.URLHttpClient;
import com.galravex.telribex.util.EncryptUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import sdk.common.ImageUploadTask;
import sdk.common.Logger2;
import sdk.common.SdkState;
import sdk.common.SignUtils;

public class HttpRequestHelper {

    /**
     * Used for both the connect and read timeouts of the shared client. The longer GET overload
     * sets its own values per request.
     */
    private static final int TIME_OUT_SECONDS = 30;
    /**
     * Lets init() build the client only once. release() sets it back to false, so the next send
     * rebuilds the client.
     */
    public static boolean mIsInit;

    /**
     * Adds a "device: android" header to requests sent through the shared client.
     */
    private static HeaderInterceptor mHeaderInterceptor;
    /**
     * Null before the first init() and after release(). Every send method calls init() before
     * using it.
     */
    public static  URLHttpClient     mHttpClient;

    /**
     * Each send method calls this first, so callers never need to initialize. The header
     * interceptor is added before the standby-domain interceptor.
     */
    public static void init() {
        if (mIsInit) {
            return;
        }
        mHeaderInterceptor = new HeaderInterceptor();
        mHeaderInterceptor.addHeader("device", "android");
        mHttpClient = new URLHttpClient.Builder()
                .connectTimeOut(TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .readTimeOut(TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .addInterceptor(mHeaderInterceptor)
                .addInterceptor(new StandbyDomainInterceptor())
                .logLevel(LogLevel.NONE)
                .build();
        mIsInit        = true;
    }

    /**
     * Only clears state. The client is rebuilt by the next send call through init().
     */
    public static void release() {
        if (mHttpClient != null) {
            mHttpClient.release();
            mHttpClient = null;
        }
        mIsInit = false;
    }

    public Map<String, Object> addParams(Map<String, Object> requestParams) {
        return null;
    }

    public Map<String, Object> addParams3(Map<String, Object> requestParams) {
        return requestParams;
    }

    /**
     * Queues an asynchronous GET. params goes through Request.Builder.get. params must be
     * non-null, because params.toString() is logged before the request is built.
     */
    public void sendGetRequest(String url, CallBack callBack, Map<String, Object> params,
                               Map<String, String> header) {
        // A null or empty url returns without ever invoking callBack, so the caller gets no
        // response in that case.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Logger2.log("SDKTelriBex", "url->" + url);
        Logger2.log("SDKTelriBex", "参数->" + params.toString());
        init();
        Request request = new Request.Builder()
                .url(url)
                .addHeader(header)
                .get(params)
                .build();
        mHttpClient.enqueue(request, callBack);
    }

    /**
     * Same GET with per-request timeouts, and without logging. The argument named
     * writeTimeOutSeconds is the one passed to connectTimeOut.
     */
    public void sendGetRequest(String url, CallBack callBack, Map<String, Object> params,
                               Map<String, String> header, int readTimeOutSeconds, int writeTimeOutSeconds) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        init();
        Request request = new Request.Builder()
                .url(url)
                .addHeader(header)
                .get(params)
                .connectTimeOut(writeTimeOutSeconds)
                .readTimeOut(readTimeOutSeconds)
                .build();
        mHttpClient.enqueue(request, callBack);
    }

    /**
     * Serializes params as a JSON body through JsonBody.
     */
    public void sendPostJsonRequest(String url, CallBack callBack, Map<String, Object> params,
                                    Map<String, String> header) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        init();

        RequestBody requestBody = new JsonBody.Builder()
                .addParameter(params)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader(header)
                .post(requestBody)
                .build();
        mHttpClient.enqueue(request, callBack);
    }

    /**
     * Form-encoded POST. Like the first GET, it logs params.toString(), so params must not be
     * null.
     */
    public void sendPostRequest(String url, CallBack callBack, Map<String, Object> params,
                                Map<String, String> header) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Logger2.log("SDKTelriBex", "url->" + url);
        Logger2.log("SDKTelriBex", "参数->" + params.toString());
        init();
        RequestBody requestBody = new FormBody.Builder()
                .addParameter(params)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader(header)
                .post(requestBody)
                .build();
        mHttpClient.enqueue(request, callBack);
    }

    /**
     * Posts the caller's already serialized bytes unchanged, with content type
     * application/x-protobuf.
     */
    public void sendPostProtobufRequest(String url, CallBack callBack, byte[] bytes,
                                        Map<String, String> header) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        init();

        RequestBody requestBody = new RequestBody.Builder()
                .contentType("application/x-protobuf")
                .addParameter(bytes)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader(header)
                .post(requestBody)
                .build();
        mHttpClient.enqueue(request, callBack);
    }

    /**
     * Form-encoded PUT. It does not log url or params.
     */
    public void sendPutRequest(String url, CallBack callBack, Map<String, Object> params,
                               Map<String, String> header) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        init();
        RequestBody requestBody = new FormBody.Builder()
                .addParameter(params)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader(header)
                .put(requestBody)
                .build();
        mHttpClient.enqueue(request, callBack);
    }

    /**
     * PUT with params serialized as JSON.
     */
    public void sendPutJsonRequest(String url, CallBack callBack, Map<String, Object> params,
                                   Map<String, String> header) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        init();
        RequestBody requestBody = new JsonBody.Builder()
                .addParameter(params)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader(header)
                .put(requestBody)
                .build();
        mHttpClient.enqueue(request, callBack);
    }

    /**
     * Multipart POST. Each params entry becomes a form field, then the file is appended under
     * filePartName as application/octet-stream, using the file's own name.
     */
    public void sendPostFileRequest(String url, CallBack callback, Map<String, Object> params,
                                    String filePartName, File file, Map<String, String> headers) {
        // An empty params map is rejected as well, so a file upload needs at least one form field,
        // or nothing is sent and the callback never fires.
        if (TextUtils.isEmpty(url) || params == null || params.isEmpty() || file == null) {
            return;
        }

        init();

        MultipartBody.Builder builder = new MultipartBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        builder.addFormDataPart(filePartName, new RequestBody.Builder()
                .contentType("application/octet-stream")
                .addParameter(file.getName(), file)
                .build());

        // Calls removeHeader("device") on this request and uses the caller's headers.
        Request request = new Request.Builder()
                .url(url)
                .addHeader(headers)
                .removeHeader("device")
                .post(builder.build())
                .build();
        mHttpClient.enqueue(request, callback);
    }

    /**
     * Does not go through mHttpClient. The file goes to an ImageUploadTask, with a
     * FileUploadListener carrying url and callBack. init() still runs first.
     */
    public void sendPutFileRequest(String url, File file, CallBack callBack) {
        if (TextUtils.isEmpty(url) || file == null) {
            return;
        }
        init();

        // Any exception thrown while starting the task is printed and swallowed, and callBack is
        // not notified.
        try {
            new ImageUploadTask(new FileUploadListener(url, callBack)).execute(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty input is returned as is. Otherwise the sign content is built from the map,
     * signed with the app key, and "sign" is put into the caller's own map. The whole map,
     * signature included, is then turned into JSON, encrypted, and returned as the only entry of a
     * new map.
     */
    public Map<String, Object> onHandleParams(Map<String, Object> params) {
        if (params != null && !params.isEmpty()) {
            HashMap<String, Object> hashMap = new HashMap<>();
            try {
                String contents = SignUtils.buildSignContent(params);
                String sign = SignUtils.sign(contents, SdkState.INSTANCE.getAppKey());
                // Mutates the caller's map, so "sign" is still present in it after this method
                // returns.
                params.put("sign", sign);
                JSONObject jsonObject = new JSONObject(params);
                String json = jsonObject.toString();
                json = EncryptUtils.INSTANCE.encrypt(json);
                // The encrypted payload is written to the log only when Logger2.debug is set.
                if (Logger2.debug) {
                    Log.i("SDKTelriBex", "p:" + json);
                }
                hashMap.put("rsa_params", json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Because "rsa_params" is the last thing put, any exception along the way leaves this
            // map empty.
            return hashMap;
        } else {
            return params;
        }
    }

    /**
     * Returns the same map instance with "sign" added. If signing throws, the map comes back
     * without it.
     */
    public Map<String, Object> onHandleParamsWithoutRSA(Map<String, Object> params) {
        if (params != null && !params.isEmpty()) {
            try {
                String contents = SignUtils.buildSignContent(params);
                String sign     = SignUtils.sign(contents, SdkState.INSTANCE.getAppKey());
                params.put("sign", sign);
                JSONObject jsonObject = new JSONObject(params);
                String     json       = jsonObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params;
        }
        return params;
    }

    /**
     * Returns a new map in which every String value has all space characters removed, for example
     * "a b c" becomes "abc". Other value types are copied unchanged. A null params throws.
     */
    private Map<String, Object> replaceMap(Map<String, Object> params) {
        HashMap<String, Object> result = new HashMap<>();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value instanceof String) {
                result.put(key, ((String) value).replaceAll(" ", ""));
            } else {
                result.put(key, value);
            }
        }
        return result;
    }

}
