package com.cylara.acsdk.helper;

import android.content.Context;
import android.os.Handler;

import com.cylara.acsdk.media.ResultCallback;

import org.json.JSONObject;

/**
 * Routes the cloud's messages of a session by action: the built-in handlers of ExtendHandler and
 * the subscriptions made through request().
 */
public final class MessageHelper {
    private final ExtendHandler handler;

    public MessageHelper(Context context, Handler handler) {
        this.handler = new ExtendHandler(context, handler);
    }

    /**
     * Every later message with this action goes to listener; null ends the subscription.
     */
    public void request(String action, final ResultCallback<JSONObject> listener) {
        handler.setCallback(action, listener == null ? null : listener::onResult);
    }

    public void onMessage(String msg) {
        handler.dispatch(msg);
    }

    /**
     * Input data arrives as "file;json".
     */
    public void onInputData(String data) {
        handler.onFileMessage(data);
    }
}
