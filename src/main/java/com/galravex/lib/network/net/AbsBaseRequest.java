/*
 * Subclasses supply the URL and may override the app id and sign key; callers set a callback and
 * then call sendPostRequest. buildParams merges and signs the fields, and OkHttp sends them
 * asynchronously. Every result, success or failure, is posted to MAIN_HANDLER, so deliver and
 * deliverDefeat run on the main thread. The client, Gson and handler are static and shared by all
 * requests.
 */
package com.galravex.lib.network.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galravex.lib.constant.DeviceInfoConstant;
import com.galravex.lib.network.net.bean.ResponseBean;
import com.galravex.lib.util.MD5Util;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * One platform request: a form POST to getUrl() with the common fields (app id, game id, channel,
 * package, device id, time) and a sign, MD5 over the sorted "k=v&" pairs plus the sign key. The
 * answer {code, msg, data} comes back on the main thread: code 200 to onRequestSuccess, parsed into
 * the callback's type argument; any other code, an unreadable body or a failed call to
 * onRequestDefeat.
 */
public abstract class AbsBaseRequest {

    private static final String TAG = "SDKConfigure";
    private static final int SUCCESS_CODE = 200;
    private static final Gson GSON = new Gson();
    /**
     * Created with the main Looper, so loading this class needs no Looper on the calling thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * One client for all requests shares its connection pool and dispatcher; each connect and read
     * waits at most 15 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * Stored as CallBack<Object> so deliver can hand it any parsed bean; the cast in setCallBack
     * is unchecked and erased generics are not checked at runtime.
     */
    private CallBack<Object> callBack;

    public abstract String getUrl();

    protected String getAppId() {
        return HttpConstant.SDK_APPID;
    }

    protected String getSignKey() {
        return HttpConstant.SDK_SHA1Key;
    }

    public CallBack<?> getCallBack() {
        return callBack;
    }

    @SuppressWarnings("unchecked")
    public void setCallBack(CallBack<?> callBack) {
        this.callBack = (CallBack<Object>) callBack;
    }

    public void sendPostRequest() {
        sendPostRequest(new HashMap<String, Object>());
    }

    public void sendPostRequest(Map<String, ?> params) {
        Map<String, String> all = buildParams(params);
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : all.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        final String url = getUrl();
        Request request;
        // Request.Builder.url throws IllegalArgumentException for a malformed URL; that becomes a
        // defeat with code -1, still delivered on the main thread.
        try {
            request = new Request.Builder().url(url).post(body.build()).build();
        } catch (IllegalArgumentException e) {
            notifyDefeat(-1, e.getMessage());
            return;
        }
        // enqueue returns at once, and the Callback methods run on an OkHttp thread.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, url + " failed: " + e.getMessage());
                notifyDefeat(-1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    // string() reads the whole body and closes it; a failed read is treated like a
                    // network failure.
                    body = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    Log.d(TAG, url + " failed: " + e.getMessage());
                    notifyDefeat(-1, e.getMessage());
                    return;
                }
                Log.d(TAG, url + " ->" + body);
                // A non-2xx status sends the HTTP code and reason phrase, not the JSON code, to
                // onRequestDefeat.
                if (!response.isSuccessful()) {
                    notifyDefeat(response.code(), response.message());
                    return;
                }
                handleResponse(body);
            }
        });
    }

    /**
     * The request's own params over the common fields, sorted, with the sign added last.
     */
    Map<String, String> buildParams(Map<String, ?> params) {
        // TreeMap sorts keys in String order, which fixes both the signing order and the form
        // field order; a request param with a common key replaces that field.
        TreeMap<String, String> all = new TreeMap<>();
        all.put("appId", getAppId());
        all.put("gameId", HttpConstant.SDK_GAME_ID);
        all.put("channelId", HttpConstant.SDK_CHANNEL_ID);
        all.put("packName", HttpConstant.SDK_PACK_NAME);
        all.put("deviceId", DeviceInfoConstant.getID());
        all.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                all.put(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
            }
        }
        // With only appId=a and time=5, the signed text would be "appId=a&time=5&" followed by the
        // key; the sign field is added afterwards and is not itself signed.
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : all.entrySet()) {
            content.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        all.put("sign", MD5Util.md5(content.append(getSignKey()).toString()));
        return all;
    }

    private void handleResponse(final String body) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // callBack is read when the Runnable runs, so a setCallBack made after sending
                // changes who gets the answer.
                deliver(callBack, body);
            }
        });
    }

    /**
     * Run on the main thread: code 200 goes to onRequestSuccess, parsed into the callback's type
     * argument; any other code to onRequestDefeat, an unreadable body to onRequestDefeat(-1).
     */
    public static void deliver(CallBack<Object> callBack, String body) {
        if (callBack == null) {
            return;
        }
        int code;
        Object bean;
        try {
            // A body without a numeric code gives -1, while non-JSON text throws and ends as
            // defeat -1 carrying the parser's message.
            code = new JSONObject(body).optInt("code", -1);
            // Only a 200 body is parsed into the callback's own type; any other body becomes a
            // plain ResponseBean, so its code and msg reach onRequestDefeat.
            bean = code == SUCCESS_CODE ? GSON.fromJson(body, getResponseType(callBack))
                    : GSON.fromJson(body, ResponseBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            deliverDefeat(callBack, -1, e.getMessage());
            return;
        }
        if (code == SUCCESS_CODE) {
            callBack.onRequestSuccess(bean);
        } else {
            callBack.onRequestDefeat((ResponseBean<?>) bean);
        }
    }

    private void notifyDefeat(final int code, final String message) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                deliverDefeat(callBack, code, message);
            }
        });
    }

    public static void deliverDefeat(CallBack<Object> callBack, int code, String message) {
        if (callBack == null) {
            return;
        }
        // Wraps a local error in the response shape, e.g. code -1 with the IOException message; a
        // null message becomes empty.
        ResponseBean<Object> bean = new ResponseBean<>();
        bean.setCode(code);
        bean.setMsg(message == null ? "" : message);
        callBack.onRequestDefeat(bean);
    }

    /**
     * The type argument the callback class gives CallBack (or a CallBack subclass), e.g.
     * ResponseBean<AlBean>.
     */
    private static Type getResponseType(CallBack<?> callBack) {
        Class<?> cls = callBack.getClass();
        // Walks up from the callback's class to the first generic superclass whose raw type is
        // CallBack or a subclass of it, and takes that superclass's first type argument, e.g.
        // ResponseBean<AlBean> for InitSecurityCallback.
        while (cls != null && cls != CallBack.class) {
            Type type = cls.getGenericSuperclass();
            if (type instanceof ParameterizedType
                    && CallBack.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
                return ((ParameterizedType) type).getActualTypeArguments()[0];
            }
            cls = cls.getSuperclass();
        }
        // With no type argument found, e.g. for a raw CallBack subclass, a success is parsed as a
        // plain ResponseBean and its data is left to Gson's default types.
        return ResponseBean.class;
    }

    public abstract static class CallBack<T> {
        public abstract void onRequestSuccess(T data);

        public abstract void onRequestDefeat(ResponseBean<?> data);
    }
}
