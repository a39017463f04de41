/*
 * Turns the reply to a URL-channel screenshot request into an onScreenshotUpdate message for one
 * listener. Success gives code 200 and failure gives 400. Both carry the callback URL, the device
 * id and the raw reply text as message. Delivery goes through the helper's handler when one
 * exists; otherwise it runs on the calling thread.
 */
package com.sq.sdk.cloudgame;

import com.zallevan.client.api.IRequestListener;

import org.json.JSONObject;

/**
 * URL 通道截图：云机把截图上传到 callbackUrl，结果以 onScreenshotUpdate 回调，在主线程送达。
 */
public class ScreenshotUrlListener implements IRequestListener {
    private final ScreenshotHelper helper;
    private final String callbackUrl;
    private final String userPhoneId;
    private final ICloudSdkListener listener;

    public ScreenshotUrlListener(ScreenshotHelper helper, String callbackUrl, String userPhoneId,
                                 ICloudSdkListener listener) {
        this.helper = helper;
        this.callbackUrl = callbackUrl;
        this.userPhoneId = userPhoneId;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String result) {
        notifyResult(200, result);
    }

    @Override
    public void onError(String message) {
        notifyResult(400, message);
    }

    private void notifyResult(int code, String message) {
        Log.d("ScreenshotHelper", "notifyScreenshot url result " + code + ", " + userPhoneId);
        // With no listener, the result is only logged.
        if (listener == null) {
            return;
        }
        // Declared outside the try, so whatever was filled before a failure is still sent.
        JSONObject result = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            // putOpt skips null values, so a null URL or device id leaves that key out.
            data.putOpt("url", callbackUrl);
            data.putOpt("deviceId", userPhoneId);
            result.putOpt("action", "onScreenshotUpdate");
            result.putOpt("data", data);
            result.putOpt("message", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The payload looks like
        // {"action":"onScreenshotUpdate","data":{"url":..,"deviceId":..},"message":..}.
        Runnable task = () -> listener.onMessage(code, result.toString());
        // The handler is read at delivery time; posting moves the callback onto the handler's
        // thread.
        if (helper.handler != null) {
            helper.handler.post(task);
        } else {
            task.run();
        }
    }
}
