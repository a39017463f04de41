package com.galravex.telribex.base.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galravex.lib.network.net.bean.ResponseBean;
import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;


/**
 * One platform request: the url is setBaseUrl() + setUrl(), the parameters are signed and
 * encrypted by HttpRequestHelper.onHandleParams, and the answer {code, msg, data} comes back on
 * the main thread. code 200 goes to onRequestSuccess, parsed into the callback's type argument;
 * any other code, an unreadable body or a failed call goes to onRequestDefeat.
 */
public abstract class AbsBaseRequest implements com.urlhttp.CallBack {

    private static final String TAG = "SDKTelriBex";
    private static final int SUCCESS_CODE = 200;
    private static final Gson GSON = new Gson();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final HttpRequestHelper mHttpRequestHelper = new HttpRequestHelper();
    private CallBack<Object> mCallBack;

    public abstract String setBaseUrl();

    public abstract String setUrl();

    @SuppressWarnings("unchecked")
    public void setCallBack(CallBack<?> callBack) {
        this.mCallBack = (CallBack<Object>) callBack;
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
        return setBaseUrl() + setUrl();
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
        int code;
        Object bean;
        try {
            code = new JSONObject(source).optInt("code", -1);
            bean = code == SUCCESS_CODE ? GSON.fromJson(source, getResponseType())
                    : GSON.fromJson(source, ResponseBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            notifyDefeat(-1, e.getMessage());
            return;
        }
        if (code == SUCCESS_CODE) {
            mCallBack.onRequestSuccess(bean);
        } else {
            mCallBack.onRequestDefeat((ResponseBean<?>) bean);
        }
    }

    private void notifyDefeat(int code, String message) {
        if (mCallBack == null) {
            return;
        }
        ResponseBean<?> bean = null;
        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("msg", message == null ? "" : message);
            bean = GSON.fromJson(json.toString(), ResponseBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mCallBack.onRequestDefeat(bean);
    }

    /**
     * The type argument the callback class gives CallBack, e.g. ResponseBean<ExitGuideBean>.
     */
    private Type getResponseType() {
        Class<?> cls = mCallBack.getClass();
        while (cls != null && cls != CallBack.class) {
            Type type = cls.getGenericSuperclass();
            if (type instanceof ParameterizedType
                    && ((ParameterizedType) type).getRawType() == CallBack.class) {
                return ((ParameterizedType) type).getActualTypeArguments()[0];
            }
            cls = cls.getSuperclass();
        }
        return ResponseBean.class;
    }

    public abstract static class CallBack<T> {
        public abstract void onRequestSuccess(T data);

        public abstract void onRequestDefeat(ResponseBean<?> data);
    }
}
