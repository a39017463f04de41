/*
 * Posted by onSuccess to the main thread after a successful connection. It marks the host as
 * loaded and the session as active, hides the loading view and reports onLaunchSuccess with the
 * launch bundle. It then applies the start config and requests the phone classification.
 */
package com.sq.sdk.cloudgame.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.StartConfig;
import com.sq.sdk.cloudgame.Utils;

public class CloudLaunchSuccessTask implements Runnable {
    public final CloudAppCallback callback;
    public final StartConfig startConfig;

    public CloudLaunchSuccessTask(CloudAppCallback cloudAppCallback, StartConfig startConfig) {
        this.callback = cloudAppCallback;
        this.startConfig = startConfig;
    }

    @Override
    public void run() {
        Log.d(this.callback.host.TAG, "cb onSuccess finish loading");
        CloudPlayerActivity.setLoadFinished(this.callback.host, true);
        Log.i(this.callback.host.TAG, "FirstLaunchProcessId " + 0);
        this.callback.host.dismissLoading();
        CloudPlayerActivity.setSessionActive(this.callback.host, true);
        this.callback.host.reportEvent("onLaunchSuccess", 0, "start success", this.callback.host.launchBundle);
        CloudPlayerActivity activity = this.callback.host;
        StartConfig config = this.startConfig;
        // The config can be null, since onSuccess passes it unchecked. In that case only the
        // state, loading and report steps happen.
        if (config != null) {
            activity.applyStartConfig(config);
            Bundle bundle = new Bundle();
            bundle.putString("userPhoneId", activity.userPhoneId);
            String deviceId = Utils.getDeviceId(activity.userPhoneId);
            // The classify request needs a device id derived from userPhoneId. Without one the
            // request is skipped, and PhoneClassifyCallback is never created.
            if (TextUtils.isEmpty(deviceId)) {
                Log.d(activity.TAG, "handleFloatMenuValueOnLaunchSuccess deviceId is empty");
            } else {
                bundle.putString("deviceId", deviceId);
                CloudAppClient.getTelriBexClassify(bundle, new PhoneClassifyCallback(activity, config));
            }
        }
    }
}
