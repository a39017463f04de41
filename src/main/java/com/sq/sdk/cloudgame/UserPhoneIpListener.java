/*
 * Handles the reply to the device-IP request made before a screenshot. On success it checks that
 * an IP is now stored for the bundle's userPhoneId, and if so asks the helper for the screenshot.
 * If no IP is stored, or the request fails, it records that device id on the helper and reports a
 * screenshot connect failure through the CloudSdk singleton.
 */
package com.sq.sdk.cloudgame;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.utils.SpUtils;

/**
 * SDK 通道截图前先取设备 IP：成功后请求截图，失败时按截图失败回调并释放等待中的请求。
 */
public class UserPhoneIpListener implements IRequestListener {
    private final ScreenshotHelper helper;
    private final Bundle bundle;
    private final ICloudSdkListener listener;

    public UserPhoneIpListener(ScreenshotHelper helper, Bundle bundle, ICloudSdkListener listener) {
        this.helper = helper;
        this.bundle = bundle;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String result) {
        Log.d("ScreenshotHelper", "requestUserPhoneIp onSuccess");
        // 请求失败时应答为空，设备仍无 IP
        if (TextUtils.isEmpty(SpUtils.getIP(bundle.getString("userPhoneId")))) {
            // An empty stored IP is sent to onError with the success payload as the message, so
            // both paths end in the same failure report.
            onError(result);
            return;
        }
        helper.requestScreenshot(bundle, listener);
    }

    @Override
    public void onError(String message) {
        Log.d("ScreenshotHelper", "requestUserPhoneIp onError " + message);
        helper.targetDeviceId = bundle.getString("userPhoneId");
        ((CloudSdk) CloudSdk.getInstance()).notifyScreenshotConnectFailed(message);
    }
}
