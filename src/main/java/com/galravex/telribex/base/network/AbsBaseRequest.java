package com.galravex.telribex.base.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * One platform request: the url is getBaseUrl() + getUrl(), the parameters are signed and
 * encrypted by HttpRequestHelper.onHandleParams, and the answer {code, msg, data} comes back on
 * the main thread. code 200 goes to onRequestSuccess, parsed into the callback's type argument;
 * any other code, an unreadable body or a failed call goes to onRequestDefeat.
 */
public abstract class AbsBaseRequest implements com.urlhttp.CallBack {

    private static final String TAG = "SDKTelriBex";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final HttpRequestHelper mHttpRequestHelper = new HttpRequestHelper();
    private com.galravex.lib.network.net.AbsBaseRequest.CallBack<Object> mCallBack;

    public abstract String getBaseUrl();

    public abstract String getUrl();

    @SuppressWarnings("unchecked")
    public void setCallBack(CallBack<?> callBack) {
        this.mCallBack = (com.galravex.lib.network.net.AbsBaseRequest.CallBack<Object>) callBack;
    }

    public void sendGetRequest(Map<String, Object> params) {
        mHttpRequestHelper.sendGetRequest(getRequestUrl(), this,
                mHttpRequestHelper.onHandleParams(params), new HashMap<String, String>());
    }

    public void sendPostRequest(Map<String, Object> params) {
        mHttpRequestHelper.sendPostRequest(getRequestUrl(), this,
                mHttpRequestHelper.onHandleParams(params), new HashMap<String, String>());
    }

    public void sendPostJsonRequest(Map<String, Object> params) {
        mHttpRequestHelper.sendPostJsonRequest(getRequestUrl(), this,
                mHttpRequestHelper.onHandleParams(params), new HashMap<String, String>());
    }

    /**
     * Subclasses whose answers carry encrypted data turn the raw body into the plain one here.
     */
    public String decryptResponseSource(String source) {
        return source;
    }

    private String getRequestUrl() {
        return getBaseUrl() + getUrl();
    }

    @Override
    public void onSuccess(final String result) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                handleResponse(result);
            }
        });
    }

    @Override
    public void onFailure(final int code, final String message) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, getRequestUrl() + " failed: " + code + " " + message);
                notifyDefeat(code, message);
            }
        });
    }

    private void handleResponse(String body) {
        if (mCallBack == null) {
            return;
        }
        String source = decryptResponseSource(body);
        Log.d(TAG, getRequestUrl() + " ->" + source);
        com.galravex.lib.network.net.AbsBaseRequest.deliver(mCallBack, source);
    }

    private void notifyDefeat(int code, String message) {
        com.galravex.lib.network.net.AbsBaseRequest.deliverDefeat(mCallBack, code, message);
    }

    /**
     * The game-side requests' callback: the same answer handling as the other platform requests.
     */
    public abstract static class CallBack<T> extends com.galravex.lib.network.net.AbsBaseRequest.CallBack<T> {
    }
}
