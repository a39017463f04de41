/*
 * Subclasses set a url and implement parse; startRequest then signs the params, posts them through
 * RequestManager and routes the answer back. parse runs on the worker thread, before the hop to
 * the main thread. A JSONException thrown by parse becomes a failure with code -1.
 */
package com.calvevia.sdk.provider;

import com.calvevia.sdk.ChannelSdk;
import com.calvevia.sdk.ChannelSdkContext;
import com.calvevia.sdk.net.HttpClient;
import com.calvevia.sdk.net.RequestBase;
import com.calvevia.sdk.net.RequestManager;
import com.calvevia.sdk.net.Response;
import com.calvevia.sdk.net.Utils;
import com.calvevia.sdk.net.module.ClientInfoWrapper;
import com.calvevia.sdk.utils.CharUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signed form POST to the platform. The answer {status, msg, data}: status 0 goes to onComplete
 * with parse()'s result; any other status to onFiled(status, msg, data); a failed call to
 * onFiled(http code or -1, message, null). The callback runs on the main thread.
 */
public abstract class RequestProvider<T> {

    /**
     * onFiled also receives the answer's data object as a map when the platform refused the call.
     */
    public interface Callback<T> {
        void onComplete(T t);

        void onFiled(int code, String prompt, HashMap<String, Object> data);
    }

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public void startRequest(Map<String, Object> params, final Callback<T> callback) {
        RequestBase requestBase = new RequestBase();
        // Signing runs on the calling thread and reads app_key from the channel config, so
        // ChannelSdk.init should have loaded that config before any request.
        requestBase.setParams(Utils.sign(CharUtils.getSortString(params)));
        requestBase.setMethod("POST");
        requestBase.setDataType("application/x-www-form-urlencoded;charset=UTF-8");
        requestBase.setUrlString(url);
        requestBase.setTimeOut(10 * 1000);
        requestBase.setClientInfo(ClientInfoWrapper.getHeader(ChannelSdk.getInstance().getMainActivity()));
        RequestManager.getInstance().excute(new HttpClient(), requestBase, new Response() {
            @Override
            public void onSuccess(int code, String message, String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    // getInt throws if status is missing or not numeric, and so does a body that
                    // is not JSON; both go to the -1 bad-response path.
                    int status = json.getInt("status");
                    if (status == 0) {
                        final T result = parse(json);
                        ChannelSdkContext.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onComplete(result);
                            }
                        });
                    } else {
                        // E.g. {status: 3, msg: "x", data: {k: 1}} calls onFiled(3, "x", {k=1}). A
                        // missing data object gives null, and a missing msg gives an empty prompt.
                        failed(callback, status, json.optString("msg"), toMap(json.optJSONObject("data")));
                    }
                } catch (JSONException e) {
                    failed(callback, -1, "bad response: " + e.getMessage(), null);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                failed(callback, code, message, null);
            }
        });
    }

    /**
     * The answer's result; a missing key fails the request.
     */
    protected abstract T parse(JSONObject response) throws JSONException;

    /**
     * A shallow copy of the top-level keys: nested objects and arrays stay as org.json values, and
     * a null input gives null.
     */
    protected static HashMap<String, Object> toMap(JSONObject json) {
        if (json == null) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }

    /**
     * Every failure path passes through here, so onFiled always runs on the main thread.
     */
    private void failed(final Callback<T> callback, final int code, final String prompt,
                        final HashMap<String, Object> data) {
        ChannelSdkContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onFiled(code, prompt, data);
            }
        });
    }
}
